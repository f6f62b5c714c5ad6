package com.Telnovio.inc.galau;

import android.os.Environment;

final class StorageUtils
{
    private StorageUtils()
    {
    }

    // Tells whether the external storage, where the audio cache lives, is
    // mounted read-write.
    static boolean isStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }   // isStorageWritable

}   // class StorageUtils
