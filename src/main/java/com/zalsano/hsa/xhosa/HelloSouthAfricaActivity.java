package com.zalsano.hsa.xhosa;

import android.app.Activity;

/** The app's main screen, opened by VoucherActivity once the gate lets the user in. */
public class HelloSouthAfricaActivity extends Activity {
}
