/*
 * Adds nothing to the support library FileProvider and inherits all of its behaviour.
 */
package com.kk.poem.provider;

import android.support.v4.content.FileProvider;

public class ShareFileProvider extends FileProvider {
    //该类继承android.support.v4.content.FileProvider
    //实现file://URI到content://URI的转换
}
