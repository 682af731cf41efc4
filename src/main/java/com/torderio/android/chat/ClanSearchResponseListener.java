/*
 * Handles a successful clan search for ClanListFragment, reading data.results into the fragment's
 * search list in the same way the browse listener reads data.clans. It swaps the spinner for the
 * list, and when the status is true with error code 0 it builds a Clan from each entry, then
 * either shows the no clan found text or notifies the search adapter. No cursor or count is
 * stored, so search results arrive as one batch. Any other reply shows a fixed English busy
 * message.
 */
package com.torderio.android.chat;

import android.view.View;

import com.torderio.android.core.model.Clan;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClanSearchResponseListener implements Response.Listener {
    final ClanListFragment clanListFragment;
    
    ClanSearchResponseListener(ClanListFragment clanListFragment) {
        this.clanListFragment = clanListFragment;
    }

    @Override
    public final void onResponse(Object response) {
        JSONObject joResponse = (JSONObject) response;
        AppLog.info(this.clanListFragment.context, "search chat clan request success");
        AppLog.debug(joResponse.toString());
        clanListFragment.progressBar.setVisibility(View.GONE);
        clanListFragment.listView.setVisibility(View.VISIBLE);
        
        boolean status = JsonParser.optBoolean(joResponse, "status");
        int errorCode = JsonParser.optInt(joResponse, "errorCode");

        if (status && errorCode == 0) {
            JSONObject joData = JsonParser.optJsonObject(joResponse, "data");
       
            JSONArray jaResult = JsonParser.optJsonArray(joData, "results");
            int length = jaResult.length();
            for (int i = 0; i < length; i++) {
                JSONObject joClan = JsonParser.optJsonObject(jaResult, i);

                Clan clan = new Clan();
                clan.setLevel(JsonParser.optInt(joClan, "level"));
                clan.setTotalMember(JsonParser.optInt(joClan, "totalMember"));
                clan.setTotalPost(JsonParser.optInt(joClan, "totalPost"));
                clan.setTotalComment(JsonParser.optInt(joClan, "totalComment"));
                clan.setTotalTip(JsonParser.optInt(joClan, "totalTip"));
                clan.setClanId(JsonParser.optString(joClan, "clanId", ""));
                clan.setName(JsonParser.optString(joClan, "name", ""));
                clan.setImage(JsonParser.optString(joClan, "image", ""));
                clan.setCover(JsonParser.optString(joClan, "cover", ""));
                clan.setStatus(JsonParser.optString(joClan, "status", ""));
                clan.setMemberStatus(JsonParser.optString(joClan, "memberStatus", ""));
                clan.setRole(JsonParser.optString(joClan, "role", ""));
                clan.setTimestamp(JsonParser.optString(joClan, "timestamp", ""));   
                
                // The list was cleared when the search began, so these are the results of this
                // query only.
                this.clanListFragment.searchResults.add(clan);     
            }
            
            // An empty list here means the query matched nothing, since nothing else adds to
            // searchResults.
            if (this.clanListFragment.searchResults.isEmpty()) {
                // show empty list
                this.clanListFragment.setEmptyMessage(this.clanListFragment.listView, this.clanListFragment.daoManager.getStringByKey("no_clan_found",
                        this.clanListFragment.language));
            } else {
                this.clanListFragment.searchAdapter.notifyDataSetChanged();
            }
        } else {
            // Unlike the browse listener, this message is fixed text rather than a localized
            // string from daoManager.
            this.clanListFragment.setEmptyMessage(this.clanListFragment.listView, "Server is busy. Please try again later!");
        }
    
    }
}
