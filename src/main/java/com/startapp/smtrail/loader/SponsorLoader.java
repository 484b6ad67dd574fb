/*
 * Loads the sponsor list on a background thread. It requests it from the API with the cached token
 * of the first account of the app type. A non-empty reply is saved to SMT.storage, and in every
 * case the returned list is read back from storage, so a failed or empty reply yields the stored
 * sponsors.
 */
package com.startapp.smtrail.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.api.Api;
import com.startapp.smtrail.model.Sponsor;
import com.startapp.smtrail.sync.SMTSyncAuthenticator;
import com.startapp.smtrail.utils.Utils;

import java.util.List;

import retrofit2.Response;

public class SponsorLoader extends AsyncTaskLoader<List<Sponsor>> {
    private AccountManager accountManager;
    private Account[] accounts;

    /**
     * HTTP status of the last response; it stays 0 until a response arrives.
     */
    private int responseCode = 0;

    public SponsorLoader(Context context) {
        super(context);
        accountManager = AccountManager.get(context);
        // Accounts are read once at construction, so an account added after that is not seen by
        // this loader.
        accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
    }

    @Override
    public List<Sponsor> loadInBackground() {
        // With no account of the app type there is no token: the request fails and stored sponsors show.
        String token = accounts.length > 0 ? accountManager.peekAuthToken(accounts[0], SMTSyncAuthenticator.FULL_ACCESS_TOKEN_TYPE) : null;

        int idLang = Utils.getIdLang();

        Log.d("SMTrail", "Trying to load zones");
        List<Sponsor> list = null;

        try {
            // execute() blocks until the reply arrives, which is allowed because loadInBackground
            // runs on a worker thread.
            Response<List<Sponsor>> response = Api.service.listSponsors(idLang, "Bearer " + token).execute();

            responseCode = response.code();

            Log.d("SMTrail", "[Jorel] responseCode is: " + responseCode);

            // Turning a non-success status into an exception sends it down the same fallback path
            // as a network error.
            if (!response.isSuccessful())
                throw new Exception(response.message());

            Log.d("SMTrail", "Loading zones online");

            list = response.body();
        } catch (Exception e) {
            Log.d("SMTrail", "Network error: " + e.getLocalizedMessage());
        }

        if (list == null || list.isEmpty()) {
            Log.d("SMTrail", "Loading zones from db");

            list = SMT.storage.getSponsors();
        } else {
            Log.d("SMTrail", "Storing zones in db");
            SMT.storage.saveSponsors(list);

            // Reading back after saving returns the stored form of the sponsors rather than the
            // raw response.
            list = SMT.storage.getSponsors();
        }

        return list;
    }
}
