// Replaces com.google.android.gms.tagmanager.ContainerHolder (play-services-tagmanager, not served
// here): the result of loading a Tag Manager container, with the status of that load.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {

    private final Status status;

    ContainerHolder(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
