package se.obvonia.android.mobitime.main.Models;

import android.content.Intent;
import android.os.Bundle;

/**
 * Holds one main-menu entry: its title, optional text, icon resources, target class, optional
 * extras, request code and Intent. The shorter constructors chain to the full one, passing null
 * extras, request -1 and a null intent. extraImgResourceID starts at 0, which the menu adapter
 * treats as having no extra icon.
 */
public class MobiTimeMenuItem {
    public String title;
    public String text;
    public int imgResourceID;
    public int extraImgResourceID;
    public Bundle intentData;
    public Class clazz;
    public Intent intent;
    public int request;

    public MobiTimeMenuItem(String title, String text, int imgResourceID, Class clazz) {
        this(title, text, imgResourceID, clazz, null, -1);
    }

    public MobiTimeMenuItem(String title, String text, int imgResourceID, Class clazz, Bundle intentData, int request) {
        this(title, text, imgResourceID, clazz, intentData, request, null);
    }

    public MobiTimeMenuItem(String title, String text, int imgResourceID, Class clazz, Bundle intentData, int request, Intent intent)
    {
        this.title = title;
        this.text = text;
        this.imgResourceID = imgResourceID;
        this.clazz = clazz;
        this.intentData = intentData;
        this.request = request;
        this.intent = intent;
    }
}
