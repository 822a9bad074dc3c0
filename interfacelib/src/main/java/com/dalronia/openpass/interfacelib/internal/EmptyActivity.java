package com.dalronia.openpass.interfacelib.internal;

import android.app.Activity;

/**
 * 빈 액티비티
 */
public class EmptyActivity extends Activity{

	
}
