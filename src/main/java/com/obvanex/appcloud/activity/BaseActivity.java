/*
 * Gives each subclass activity a log tag from its own runtime class name and itself as context.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.content.Context;

/**
 * 页面基类：日志标签与上下文
 */
public class BaseActivity extends Activity {

	protected String tag = getClass().getSimpleName();

	protected Context context = this;
}
