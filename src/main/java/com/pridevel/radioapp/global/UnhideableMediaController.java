/*
 * A MediaController whose hide() does nothing, so its controls stay visible once shown.
 */
package com.pridevel.radioapp.global;

import android.content.Context;
import android.widget.MediaController;

public class UnhideableMediaController extends MediaController {

    public UnhideableMediaController(Context context){
		super(context);
    }

    @Override
    public void hide(){
    }
}
