/*
 * Fills a given ViewGroup with one inflated row per account, showing the company name and image,
 * and forwards row clicks to an optional callback. Calls chain in order: construct, add the list,
 * optionally set the callback, then build.
 */
package com.meltabex.mydaynewv.multilogin;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallato.MyWay.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AccountLayoutBuilder {

    private Activity activity;
    private ArrayList<Account> accounts;
    private ViewGroup viewGroup;
    private AccountClickCallback callback;

    public AccountLayoutBuilder(Activity activity, ViewGroup viewGroup) {
        this.activity = activity;
        this.viewGroup = viewGroup;
    }

    public AccountLayoutBuilder add(ArrayList<Account> accounts){
        this.accounts = accounts;
        return this;
    }

    /**
     * add must run first, since accounts is null until then; each call appends rows, so building
     * twice duplicates them.
     */
    public void build(){
        for (final Account account: accounts){
           viewGroup.addView(createAccountView(account));
        }
    }

    private View createAccountView(final Account account) {
        // Inflating with a null parent drops the row root's layout parameters, so addView gives
        // the row the container's defaults.
        View itemView = LayoutInflater.from(activity).inflate(R.layout.item_account, null);
        TextView name = (TextView) itemView.findViewById(R.id.company_name);
        CircleImageView image = (CircleImageView) itemView.findViewById(R.id.company_image);
        name.setText(account.companyName);

        Picasso.with(activity).load(account.imageUrl).error(R.drawable.ic_launcher).into(image);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read at click time, so one set after build still receives
                // clicks.
                if (callback != null) {
                    callback.onAccountClick(account);
                }
            }
        });

        return itemView;
    }
    
    public interface AccountClickCallback{
        void onAccountClick(Account account);
    }

    public AccountLayoutBuilder setAccountClickCallback(AccountClickCallback callback){
        this.callback = callback;
        return this;
    }
}
