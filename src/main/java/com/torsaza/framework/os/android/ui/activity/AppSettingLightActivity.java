/*
 * The same settings screen under its own activity class, inheriting all AppSettingActivity
 * behaviour unchanged.
 */
package com.torsaza.framework.os.android.ui.activity;

public class AppSettingLightActivity extends AppSettingActivity {

}
