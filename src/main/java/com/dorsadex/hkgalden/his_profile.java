/*
 * Shows a notice that this is a paid-user feature, then closes right away without loading a
 * layout.
 */
package com.dorsadex.hkgalden;

import android.os.Bundle;
import android.widget.Toast;

import com.dorsadex.hkgalden.lib.lihk.LIHKActivity;

public class his_profile extends LIHKActivity {

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Toast.makeText(getApplicationContext(),"付費用戶專用功能",Toast.LENGTH_LONG).show();
        finish();
    }
}
