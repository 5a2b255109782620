/*
 * Shows the account that matches the stored client code at the top, lists the manager's other
 * accounts below, and reports the user's choice to the calling activity through a result Intent
 * whose "what" extra is 1 after a successful switch (set in the login manager), 2 for adding an
 * account and 3 for initialising the app. onCreate wires the buttons first, then finds the current
 * account, which accountsLeft needs in order to leave it out of the list.
 */
package com.meltabex.mydaynewv.multilogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import javax.inject.Inject;

public class MultiplaLoginActivity extends Activity implements AccountLayoutBuilder.AccountClickCallback {


    @Inject
    long mLogTime;

    @Inject
    MultipleLoginManager manager;


    /**
     * Sets the manager from the application object at construction, before onCreate runs.
     */
    public MultiplaLoginActivity() {
        this.manager = MyDayApplication.multipleLoginManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multipla_login);
        initAddAccountButton();
        handleAddingNewAccount();
        initCurrentAccount();
        handleFinishButton();
        addAcounts();
    }

    private void initCurrentAccount() {
        TextView companyName = (TextView) findViewById(R.id.connected_account_company_name);
        CircleImageView companyImage = (CircleImageView) findViewById(R.id.connected_account_company_image);
        // found stays false when no account matches, including when the list is empty, and then
        // the initialise dialog opens.
        boolean found = false;
        String clientCode = MyDayApplication.appPreferences.getClinteCode();
        log("clientCode " + clientCode);
        for (Account account : manager.getAccounts()) {
            // The account whose code is the stored client code; none while no code is stored.
            if (account.clientCode.equals(clientCode)) {
                found = true;
                companyName.setText(account.companyName);
                Picasso.with(this).load(account.imageUrl).error(R.drawable.ic_launcher).into(companyImage);
                // Storing the very list element matters, because accountsLeft removes it by
                // reference.
                manager.currentAcount = account;

                break;
            }
        }
        if (!found){
            initialApp();
        }
    }

    /**
     * Yes returns what=3 with RESULT_OK and closes the screen; No closes it without setting a
     * result.
     */
    public void initialApp(){

        AlertDialog.Builder initialDialog = new AlertDialog.Builder(this)
                .setTitle(MyDayApplication.applicationContext.getResources().getString(R.string.app_name))
                .setMessage(MyDayApplication.applicationContext.getResources().getString(R.string.initial_the_app))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("what", 3);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })

                .setIcon(R.drawable.ic_launcher);

        initialDialog.show();

    }

    /**
     * Works on a copy so the manager's list is untouched. Account does not override equals, so
     * remove drops only the same object, which holds when currentAcount came from this list as in
     * initCurrentAccount.
     */
    private ArrayList<Account> accountsLeft() {
        ArrayList<Account> temp = new ArrayList<>();
        temp.addAll(manager.getAccounts());
        if (manager.currentAcount != null) {
            temp.remove(manager.currentAcount);
        }
        return temp;
    }

    private void addAcounts() {
        // With no other accounts the separator view is hidden and no rows are built.
        if (accountsLeft().size() == 0) {
            ((TextView) findViewById(R.id.greenLine)).setVisibility(View.GONE);
        } else {
            new AccountLayoutBuilder(this, (LinearLayout) findViewById(R.id.accounts_container))
                    .add(accountsLeft())
                    .setAccountClickCallback(this)
                    .build();
        }
    }

    /**
     * This listener replaces the one from initAddAccountButton, which onCreate sets earlier on the
     * same view, so a click returns what=2 with RESULT_OK.
     */
    private void handleAddingNewAccount(){
        ((LinearLayout) findViewById(R.id.addAcount)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("what", 2);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    public void initAddAccountButton() {
        ((LinearLayout) findViewById(R.id.addAcount)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("addAccount Click");
            }
        });
    }

    /**
     * Prints the milliseconds since the previous log call; while mLogTime is 0 the first value is
     * the full current time in milliseconds.
     */
    private void log(String log) {
        Log.w("MULTIPLE_LOGIN_LOG", " {"
                + (System.currentTimeMillis() - mLogTime) + "} " + log);
        mLogTime = System.currentTimeMillis();
    }

    @Override
    public void onAccountClick(Account account) {
        log("onAccountClick Click! name:"+account.companyName +"|"+account.phoneNumber);
        // The manager shows the pb_layout progress view, checks the SIM id with the server and, on
        // success, finishes this activity with what=1.
        manager.connectToClient(this, account.clientCode, (FrameLayout) findViewById(R.id.pb_layout));
    }

    public void handleFinishButton(){
        ((ImageView)findViewById(R.id.finish)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
