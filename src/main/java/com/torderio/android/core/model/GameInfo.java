/*
 * A mutable holder for the game's details, filled field by field through setters, with nulls and
 * zeros for whatever is left unset.
 */
package com.torderio.android.core.model;

/**
 * The game the SDK runs in, from the game info request. The name is written by setName and read by
 * getGameName.
 */
public final class GameInfo {

    private String icon, gameId, name, aliasAvatar, aliasId, alias;
    private int totalPlayer, totalClan;

    /**
     * Only gameId and the name can be read back. The icon, the alias fields and both totals are
     * stored with no getter.
     */
    public void setIcon(String icon) { this.icon = icon; }

    public void setGameId(String gameId) { this.gameId = gameId; }
    public String getGameId() { return gameId; }

    public void setName(String name) { this.name = name; }
    public String getGameName() { return name; }

    public void setAliasAvatar(String aliasAvatar) { this.aliasAvatar = aliasAvatar; }
    public void setAliasId(String aliasId) { this.aliasId = aliasId; }
    public void setAlias(String alias) { this.alias = alias; }
    public void setTotalPlayer(int totalPlayer) { this.totalPlayer = totalPlayer; }
    public void setTotalClan(int totalClan) { this.totalClan = totalClan; }
}
