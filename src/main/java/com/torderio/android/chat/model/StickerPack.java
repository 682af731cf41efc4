/*
 * A sticker pack with a string id, name, tab icon and boxed row id. StickerPackDao stores only id,
 * stickerPackId, name and tabIcon, so stickers is null after loading until it is set, and Sticker
 * rows point back to the pack through its row id.
 */
package com.torderio.android.chat.model;

import java.util.List;

/** A sticker pack; its stickers are not stored with it (see ConversationManager.getAllStickers). */
public class StickerPack {
    Long id;
    String stickerPackId, name, tabIcon;
    private List<Sticker> stickers;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getStickerPackId() { return stickerPackId; }
    public void setStickerPackId(String stickerPackId) { this.stickerPackId = stickerPackId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTabIcon() { return tabIcon; }
    public void setTabIcon(String tabIcon) { this.tabIcon = tabIcon; }
    public List<Sticker> getStickers() { return stickers; }
    public void setStickers(List<Sticker> stickers) { this.stickers = stickers; }
}
