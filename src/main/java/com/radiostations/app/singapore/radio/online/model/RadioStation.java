package com.radiostations.app.singapore.radio.online.model;

/**
 * RadioStation
 * one station of the list: its name, the name of its icon drawable, its stream url and its
 * favourite state (favourite 1 or 0, favouriteIndex the order of marking, -1 when not a favourite).
 */
public class RadioStation {
    public String name;
    public String iconId;
    public String urlAddress;
    public float favourite = 0f;
    public int favouriteIndex = -1;

    public RadioStation() {
    }

    public RadioStation(String name, String iconId, String urlAddress) {
        this.name = name;
        this.iconId = iconId;
        this.urlAddress = urlAddress;
    }
}
