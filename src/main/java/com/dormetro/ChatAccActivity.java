/*
 * Hosts a ChatAccFragment in R.id.layoutmain and works as a picker. When the fragment reports a
 * chosen chat account header, the activity returns the header, single-chat user and parent IDs to
 * its caller as a RESULT_OK intent, then finishes.
 */
package com.dormetro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dormetro.utility.Comm;

public class ChatAccActivity extends AppCompatActivity implements ChatAccFragment.OnListFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_acc);

        ChatAccFragment f = ChatAccFragment.newInstance("",true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.layoutmain, f);
        ft.commit();
    }
    @Override
    public void onChatAccFragmentInteraction(ChatListDB.ChatAccHdrItem item , int nClickType, int nType, View viewItem) {

        long lId = item._lChatAccHdrID;
        // An item whose header ID is 0 is returned only when the network is available. Otherwise a
        // toast is shown and the activity stays open.
        if( (lId==0) && (Comm.isNetworkAvailable(this)==false) ){
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
            return;
        }

        Intent in = new Intent();
        in.putExtra("ChatAccHdrID",item._lChatAccHdrID);
        in.putExtra("UserID",item._lSingleChatUserID);
        in.putExtra("ChatAccDtlID",item._lChatAccHdrParentID);
        in.putExtra("FromJoin",false);
        // "FromPrivate" is true only when nType is 1, and "FromJoin" is always false from this
        // screen.
        in.putExtra("FromPrivate",(nType==1));
        setResult(RESULT_OK, in);
        finish();
    }
}
