package com.torderio.android.core.util;

import static org.junit.Assert.assertEquals;

import com.torderio.android.core.model.Clan;
import com.torderio.android.core.model.GameInfo;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void parsedModelsReadBackUnderTheScreensNames() throws Exception {
        GameInfo game = JsonParser.parseGameInfo(new JSONObject("{\"data\":{\"icon\":\"i\",\"gameId\":\"g1\","
                + "\"name\":\"Racer\",\"totalPlayer\":3,\"totalClan\":1}}"));
        assertEquals("g1", game.getGameId());
        assertEquals("Racer", game.getGameName());

        List<Clan> clans = JsonParser.parseClanDetails(new JSONObject("{\"data\":{\"clans\":[{\"clanId\":\"c1\","
                + "\"name\":\"Wolves\",\"image\":\"http://img/c1\",\"totalMember\":7,\"status\":\"joined\","
                + "\"memberStatus\":\"joined\",\"role\":\"guest\",\"creator\":{\"userId\":\"u1\"}}]}}"));
        Clan clan = clans.get(0);
        assertEquals("Wolves", clan.getClanName());
        assertEquals("Wolves", clan.getName());
        assertEquals("http://img/c1", clan.getAvatarUrl());
        assertEquals("http://img/c1", clan.getAvatar());
        assertEquals(7, clan.getMemberCount());
        assertEquals("guest", clan.getRole());
    }
}
