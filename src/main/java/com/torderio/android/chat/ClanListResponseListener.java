/*
 * Handles a successful page of the clan browse list for ClanListFragment. It swaps the spinner for
 * the list, and when the reply's status is true with error code 0 it stores the page count and
 * next cursor, turns each entry of data.clans into a Clan and appends it to the fragment's list.
 * If the list is still empty afterwards, the no clan found text is shown; otherwise the adapter is
 * notified. Any other reply shows the localized request error.
 */
package com.torderio.android.chat;

import android.view.View;

import com.torderio.android.core.model.Clan;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClanListResponseListener implements Response.Listener {
    final ClanListFragment clanListFragment;
    
    ClanListResponseListener(ClanListFragment clanListFragment) {
        this.clanListFragment = clanListFragment;
    }

    @Override
    public final void onResponse(Object response) {
        JSONObject joResponse = (JSONObject) response;
        AppLog.info(this.clanListFragment.context, "get list chat clan request success");
        AppLog.debug(joResponse.toString());
        clanListFragment.progressBar.setVisibility(View.GONE);
        clanListFragment.listView.setVisibility(View.VISIBLE);
        
        boolean status = JsonParser.optBoolean(joResponse, "status");
        int errorCode = JsonParser.optInt(joResponse, "errorCode");

        // Both checks must pass, so a true status with error code 3 still counts as a failure.
        if (status && errorCode == 0) {
            JSONObject joData = JsonParser.optJsonObject(joResponse, "data");
            
            // loadMore compares this count with its page size, so a full page of 10 keeps paging
            // going and a shorter one stops it.
            this.clanListFragment.totalCount = JsonParser.optInt(joData, "count");
            this.clanListFragment.cursor = JsonParser.optString(joData, "cursor", "");
        
            JSONArray jaClans = JsonParser.optJsonArray(joData, "clans");
            int length = jaClans.length();
            // Text fields fall back to an empty string when missing, so a sparse entry still
            // yields a Clan.
            for (int i = 0; i < length; i++) {
                JSONObject joClan = JsonParser.optJsonObject(jaClans, i);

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
                
                // Appended rather than replaced, so later pages extend the earlier ones.
                this.clanListFragment.clanList.add(clan);     
            }
            
            // Checks the whole list, so an empty later page after earlier clans still just
            // refreshes the adapter.
            if (this.clanListFragment.clanList.isEmpty()) {
                // show empty list
                this.clanListFragment.setEmptyMessage(this.clanListFragment.listView, this.clanListFragment.daoManager.getStringByKey("no_clan_found",
                        this.clanListFragment.language));
            } else {
                this.clanListFragment.clanAdapter.notifyDataSetChanged();
            }
        } else {
            this.clanListFragment.setEmptyMessage(this.clanListFragment.listView, this.clanListFragment.daoManager.getStringByKey("request_error", this.clanListFragment.language));
        }
    
    }
}
