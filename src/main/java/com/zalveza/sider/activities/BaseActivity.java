/*
 * Base screen that sends both the back key and on-screen back buttons through the subclass hook
 * setResultOnBack before finishing, and offers a jump to the root menu.
 */
package com.zalveza.sider.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

public abstract class BaseActivity extends Activity {

    public void backToPreviousActivity(View view){
        setResultOnBack();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    public void backToRootActivity(View view){
    	Intent intent = new Intent(this, RootMenuActivity.class);
	    // CLEAR_TOP closes the activities stacked above an existing RootMenuActivity in this task
	    // instead of adding another one on top.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        // For back, super.onKeyUp is skipped, so the default back handling does not run and the
        // subclass result is set before finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToPreviousActivity(null);
            result = false;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    protected abstract void setResultOnBack();
}
