package com.zalnolin.pharmkit.findstore.mapDirectionUtils;

/**
 * One step of a route: its distance text and its HTML instructions.
 */
public class Section {
    public String distance;
    public String instructions;

    public Section(String distance, String instructions) {
        this.distance = distance;
        this.instructions = instructions;
    }
}
