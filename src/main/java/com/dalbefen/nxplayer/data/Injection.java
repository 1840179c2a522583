/*
 * Wires the data layer by handing the local data source singleton to the repository singleton and
 * returning that repository.
 */
package com.dalbefen.nxplayer.data;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalbefen.nxplayer.data.local.MediaLocalDataSource;

public class Injection {
    public static MediaRepository provideMediaRepository(@NonNull Context context) {
        return MediaRepository.getInstance(MediaLocalDataSource.getInstance(context));
    }
}
