/*
 * Checks that the app downloads and shows a chat partner's profile picture it does not hold yet.
 * Pia stores a small PNG on the server and makes it her profile picture; the server hands back a
 * file token. She then messages the app user, which puts her chat in the list. Only then is the
 * main screen built. Its sync must fetch the file into the profile folder under the token's name
 * and draw it in the row.
 */
package com.dormetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.dormetro.utility.EncUtil;
import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;
import com.dormetro.utility.Storage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** H8: a chat partner's profile picture the app doesn't have is fetched into the profile folder and shown in the chat row. */
    @Test
    public void aChatPartnersPictureIsDownloadedAndShown() throws Exception {
        clsApp app = (clsApp) RuntimeEnvironment.getApplication();
        android.content.Intent main = TestSupport.register("5558900", "Dora");
        TestSupport.OtherUser pia = TestSupport.otherUser("5558901", "Pia");
        Bitmap pic = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The fill gives the PNG real pixels to compare.
        pic.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The file is saved under JK_SendRefID 77, and ChangeProfileImage below quotes the same 77
        // to link it as Pia's picture.
        TestSupport.saveFile(pia.body().put(JK.JK_SendRefID, 77).put(JK.JK_FileCount, 1), "TN_3_0", "tn.png", png.toByteArray());
        String tok = new JSONObject(TestSupport.stubPost("Account/ChangeProfileImage", pia.body().put(JK.JK_SendRefID, 77)))
                .getJSONArray(JK.JK_ListOfUser).getJSONObject(0).getString(JK.JK_TNFileToken);
        TestSupport.stubPost("Chat/SendChatMsg", pia.body().put(JK.JK_ChatAccHdrID, 0).put(JK.JK_ToUserID, SharedPrefManager.getUserID(app))
                .put(JK.JK_FlowType, 0).put(JK.JK_MsgType, 1).put(JK.JK_TextMsg, EncUtil.encodeMsg("hello", 0)).put(JK.JK_SendRefID, 0));

        DrawerActivity d = Robolectric.buildActivity(DrawerActivity.class, main).setup().get();
        // The expected path is the profile dir string with the token appended.
        File f = new File(Storage.getProfileDir(app) + tok);
        TestSupport.idleUntil(() -> TestSupport.shownTexts(d).contains("Pia") && f.exists());
        // The downloaded file must equal the uploaded PNG byte for byte.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(f.toPath()));
        ImageView iv = d.findViewById(R.id.ivImg);
        TestSupport.idleUntil(() -> iv.getDrawable() instanceof RoundedBitmapDrawable);
        // Width 8 matches the uploaded bitmap, so the row shows the downloaded picture.
        assertEquals(8, ((RoundedBitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
    }
}
