/*
 * Loads the tracks for a zone on a background thread. It fetches them either for each sponsor
 * given or for zoneId alone, using the first account's cached token. A non-empty reply is saved to
 * SMT.storage, and the tracks stored for zoneId are read back. Each track is then marked
 * downloaded according to whether its GPX file exists in SMT.subFolderServer.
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
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.model.Sponsor;
import com.startapp.smtrail.sync.SMTSyncAuthenticator;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class TracksLoader extends AsyncTaskLoader<List<MTrack>> {
    /**
     * zoneId chooses which stored tracks are read back in both branches, even when requests are
     * made by sponsor id.
     */
    private final int zoneId;

    private AccountManager accountManager;
    private Account[] accounts;

    private List<Sponsor> sponsors;

    public TracksLoader(Context context, int zoneId, List<Sponsor> sponsorList) {
        super(context);

        this.zoneId = zoneId;
        // A null sponsor list makes the loader make one request for zoneId instead of one per
        // sponsor.
        this.sponsors = sponsorList;

        accountManager = AccountManager.get(context);
        accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
    }

    @Override
    public List<MTrack> loadInBackground() {
        List<MTrack> list = null;
        String token = accounts.length > 0 ? accountManager.peekAuthToken(accounts[0], SMTSyncAuthenticator.FULL_ACCESS_TOKEN_TYPE) : null;

        int idLang = Utils.getIdLang();

        // Each sponsor's tracks are appended to list. Each iteration then replaces list with the
        // stored tracks for zoneId, after saving it when it is non-empty, so the next sponsor's
        // tracks are appended to that stored list.
        if (sponsors != null) {
            list = new ArrayList<>();
            for (Sponsor sponsor : sponsors) {
                Log.d("SMTrail", "[Jorel] zone id is: " + sponsor.getId());
                try {
                    Response<List<MTrack>> response = Api.service.listTracks(sponsor.getId(), idLang, "Bearer " + token).execute();

                    if (!response.isSuccessful())
                        throw new Exception(response.message());

                    Log.d("SMTrail", "Loading MTracks online");

                    list.addAll(response.body());
                } catch (Exception e) {
                    Log.d("SMTrail", "Network error: " + e.getLocalizedMessage());
                    // Setting list to null makes the check below read stored tracks for this
                    // iteration.
                    list = null;
                }

                if (list == null || list.isEmpty()) {
                    Log.d("SMTrail", "Loading MTracks from db");

                    list = SMT.storage.getTracks(zoneId);
                } else {
                    Log.d("SMTrail", "Storing MTracks in db");
                    SMT.storage.saveTracks(list);

                    list = SMT.storage.getTracks(zoneId);
                }
            }
        } else {
            try {
                // With no sponsors, a single request is made for zoneId itself.
                Response<List<MTrack>> response = Api.service.listTracks(zoneId, idLang, "Bearer " + token).execute();

                if (!response.isSuccessful())
                    throw new Exception(response.message());

                Log.d("SMTrail", "Loading MTracks online");

                list = response.body();
            } catch (Exception e) {
                Log.d("SMTrail", "Network error: " + e.getLocalizedMessage());
            }

            if (list == null || list.isEmpty()) {
                Log.d("SMTrail", "[Jorel] zoneId: " + zoneId);
                list = SMT.storage.getTracks(zoneId);
            } else {
                Log.d("SMTrail", "Storing MTracks in db");
                SMT.storage.saveTracks(list);

                list = SMT.storage.getTracks(zoneId);
            }
        }

        // The downloaded flag is worked out again on every load from the GPX file that
        // SMTUtils.getNameGpx names in SMT.subFolderServer, not taken from the server or from
        // storage.
        for (MTrack mTrack : list) {
            if (new File(SMT.subFolderServer, SMTUtils.getNameGpx(mTrack)).exists()) {
                mTrack.setStateDownloaded(true);
            } else
                mTrack.setStateDownloaded(false);
        }

        Log.d("SMTrail", "[Jorel] return track size:" + list.size());
        return list;
    }
}
