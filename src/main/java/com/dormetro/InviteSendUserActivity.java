/*
 * Shows the phone's contacts as a searchable list so the user can tick people to invite into the
 * organisation given by the "OrgID" extra. Each edit of the message box goes through sch, which
 * waits 300 ms and then filters the contacts (schContacts) and merges them into the adapter
 * (listContacts). The save action stores the ticked items in the application object and opens
 * InviteSendInfoActivity for a result. A non-zero "SendRefID" from that screen is passed back to
 * this activity's caller, and this activity then finishes.
 */
package com.dormetro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.PhoneContact;

import java.util.ArrayList;
import java.util.List;

public class InviteSendUserActivity extends AppCompatActivity {

    /**
     * Request code for InviteSendInfoActivity, checked again in onActivityResult.
     */
    public static final int RC_INVITE_SEND_INFO = 1; // The request code

    public long _lOrgID;
    private RecyclerView _recyclerView;
    private EditText _txtMsg;
    private Handler _hSchTyping=null;
    private String _szSchText;
    /**
     * Set when a search is asked for while a pass is running; the adapter's RefreshItem also reads
     * it to abandon a merge partway through.
     */
    public boolean _bReRun=false;
    /**
     * True from the start of a pass until a pass ends without a pending rerun.
     */
    private boolean _bRun=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_send_user);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        Intent in = getIntent();
        Bundle extras = in.getExtras();
        // The intent must carry extras, or this line throws a NullPointerException; a missing
        // "OrgID" key gives 0.
        _lOrgID=extras.getLong("OrgID");

        _txtMsg=findViewById(R.id.txtMsg);
        _txtMsg.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                sch(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        clsApp gApp=(clsApp)getApplication();
        // Clears the shared slot on entry, as onBackPressed does on exit.
        gApp._InviteSendInfoRecPassing=null;

        _recyclerView = findViewById(R.id.list);
        // The adapter starts empty and is filled by the first search below.
        _recyclerView.setAdapter(new InviteSendUserAdapter(this, _lOrgID));

        // Every string contains "", so this first search lists every contact that passes the
        // length and duplicate checks.
        sch("");
    }
    /**
     * Keeps only the latest text, so a delayed or repeated pass always searches what is typed now.
     */
    private void sch(final String s) {
        _szSchText=s;
        if(_bRun) {
            _bReRun=true;
            return;
        }
        // Handler() binds to the calling thread's looper, so the search runs on the UI thread;
        // removing pending messages means typing "a", "ab", "abc" within 300 ms gives one search,
        // for "abc".
        if(_hSchTyping==null)
            _hSchTyping=new Handler();
        else
            _hSchTyping.removeCallbacksAndMessages(null);

        // Run the search after a short delay; if the text changes meanwhile, search again.
        _hSchTyping.postDelayed(new Runnable(){
            public void run() {
                _bRun=true;

                List<InviteSendUserAdapter.InviteSendUserItem> list=null;
                if(!_bReRun)
                    list=schContacts(_szSchText);
                if(!_bReRun)
                    listContacts(list);

                // On a rerun the same runnable is posted again 50 ms later, and _bRun stays true
                // until a pass finishes cleanly.
                if(_bReRun) {
                    _hSchTyping.postDelayed(this, 50);
                    _bReRun=false;
                }
                else
                    _bRun=false;

            }
        }, 300);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.titlebar_save_yes_no, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if (id == R.id.action_save) {
            onShouldStartActivity();
        }
        else
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
        }
        return super.onOptionsItemSelected(item);
    }
    public void onShouldStartActivity() {
        InviteSendUserAdapter adpt = (InviteSendUserAdapter) _recyclerView.getAdapter();

        clsApp gApp=(clsApp)getApplication();
        // Hands the ticked items to the next screen through the application object, not the
        // intent.
        gApp._SendUserList=adpt.getSelectedList();

        Intent intent = new Intent(this, InviteSendInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("OrgID", _lOrgID);
        intent.putExtras(bundle);
        startActivityForResult(intent, RC_INVITE_SEND_INFO);
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if (resultCode != RESULT_OK)
            return;
        // The byte cast keeps only the low 8 bits, so e.g. 0x101 also matches RC_INVITE_SEND_INFO
        // (1).
        switch ((byte)(0xFFFF & requestCode)) {
            case RC_INVITE_SEND_INFO:
                Long lSendRefID=data.getExtras().getLong("SendRefID");
                // A zero reference leaves this screen open without setting a result.
                if(lSendRefID==0) return;
                Intent in = new Intent();
                Bundle bundle = new Bundle();
                bundle.putLong("SendRefID", lSendRefID);
                in.putExtras(bundle);
                setResult(RESULT_OK, in);

                finish();
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                break;
            default:
                super.onActivityResult((byte)(0xFFFF & requestCode), resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        clsApp gApp=(clsApp)getApplication();
        // Finishes directly without calling super, so the custom back animation is used.
        gApp._InviteSendInfoRecPassing=null;

        finish();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    private void listContacts(List<InviteSendUserAdapter.InviteSendUserItem> list) {

        InviteSendUserAdapter adpt = (InviteSendUserAdapter) _recyclerView.getAdapter();
        adpt.RefreshItem(list, this);

    }
    /**
     * Reloads every contact on each call and filters in memory.
     */
    private List<InviteSendUserAdapter.InviteSendUserItem> schContacts(String szTextSch) {
        List<InviteSendUserAdapter.InviteSendUserItem> list=new ArrayList<>();
        List<String> listCmpPhone=new ArrayList<>();

        List<ContactSelectAdapter.ContactUserItem> listContact= PhoneContact.loadContactUserItem(this, "");
        UserDB db=new UserDB(this);
        for(int i=0; i<listContact.size(); i++) {
            // Keeps only letters, digits and '+', e.g. "(555) 123-4567" becomes "5551234567"; the
            // search text is matched against this form, so "555-1" will not match that number.
            String szFilterNumber=listContact.get(i)._szPhoneNumber.replaceAll("[^a-zA-Z0-9+]", "");

            // Numbers left with fewer than 6 characters are skipped.
            if(szFilterNumber.length()<6)
                continue;
            if(!(szFilterNumber.contains(szTextSch) || listContact.get(i)._szDispName.toLowerCase().contains(szTextSch.toLowerCase())))
                continue;
            // Duplicate numbers keep only the first contact seen.
            if(listCmpPhone.contains(szFilterNumber))
                continue;

            InviteSendUserAdapter.InviteSendUserItem item=new InviteSendUserAdapter.InviteSendUserItem(
                    szFilterNumber,
                    listContact.get(i)._szDispName);
            list.add(item);
            listCmpPhone.add(szFilterNumber);
        }
        return list;
    }

}
