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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** Common/SaveFile as another device sends it: the JSON part and one thumbnail of a profile picture. */
    private static void saveFile(TestSupport.OtherUser u, long ref, byte[] png) throws Exception {
        String base = Storage.readSettingFile(RuntimeEnvironment.getApplication()).get(0).trim();
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/api/Common/SaveFile").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(("--xyz\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n\r\n"
                + u.body().put(JK.JK_SendRefID, ref).put(JK.JK_FileCount, 1) + "\r\n--xyz\r\n"
                + "Content-Disposition: form-data; name=\"TN_3_0\"; filename=\"tn.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        b.write(png);
        b.write("\r\n--xyz--\r\n".getBytes(StandardCharsets.UTF_8));
        conn.getOutputStream().write(b.toByteArray());
        try (InputStream in = conn.getInputStream()) {
            in.readAllBytes();
        }
    }

    /** H8: a chat partner's profile picture the app doesn't have is fetched into the profile folder and shown in the chat row. */
    @Test
    public void aChatPartnersPictureIsDownloadedAndShown() throws Exception {
        clsApp app = (clsApp) RuntimeEnvironment.getApplication();
        android.content.Intent main = TestSupport.register("5558900", "Dora");
        TestSupport.OtherUser pia = TestSupport.otherUser("5558901", "Pia");
        Bitmap pic = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        pic.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.PNG, 100, png);
        saveFile(pia, 77, png.toByteArray());
        String tok = new JSONObject(TestSupport.stubPost("Account/ChangeProfileImage", pia.body().put(JK.JK_SendRefID, 77)))
                .getJSONArray(JK.JK_ListOfUser).getJSONObject(0).getString(JK.JK_TNFileToken);
        TestSupport.stubPost("Chat/SendChatMsg", pia.body().put(JK.JK_ChatAccHdrID, 0).put(JK.JK_ToUserID, SharedPrefManager.getUserID(app))
                .put(JK.JK_FlowType, 0).put(JK.JK_MsgType, 1).put(JK.JK_TextMsg, EncUtil.encodeMsg("hello", 0)).put(JK.JK_SendRefID, 0));

        DrawerActivity d = Robolectric.buildActivity(DrawerActivity.class, main).setup().get();
        File f = new File(Storage.getProfileDir(app) + tok);
        TestSupport.idleUntil(() -> TestSupport.shownTexts(d).contains("Pia") && f.exists());
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(f.toPath()));
        ImageView iv = d.findViewById(R.id.ivImg);
        TestSupport.idleUntil(() -> iv.getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals(8, ((RoundedBitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
    }
}
