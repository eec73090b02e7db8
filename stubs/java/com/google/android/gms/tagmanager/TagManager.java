// Replaces com.google.android.gms.tagmanager.TagManager (play-services-tagmanager, not served
// here): loads the default container from the app's raw resource, with no network, and answers
// through the real PendingResult of play-services-base.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;

public class TagManager {

    private static TagManager instance;

    private final Context context;

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new TagManager(app != null ? app : context);
        }
        return instance;
    }

    /** Reads the whole raw resource; the status says whether it could be read. */
    public PendingResult<ContainerHolder> loadContainerDefaultOnly(String containerId, int defaultContainerResourceId) {
        Status status;
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // read to the end
            }
            status = Status.RESULT_SUCCESS;
        } catch (Resources.NotFoundException | IOException e) {
            status = new Status(CommonStatusCodes.INTERNAL_ERROR, "Container " + containerId + ": " + e);
        }
        return PendingResults.immediatePendingResult(new ContainerHolder(status));
    }
}
