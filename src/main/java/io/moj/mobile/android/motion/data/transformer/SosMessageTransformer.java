/*
 * Stamps every SOS message with the same fixed id, changing the passed object itself and returning
 * it, so all transformed messages carry one id.
 */
package io.moj.mobile.android.motion.data.transformer;

import android.support.annotation.NonNull;

import io.moj.mobile.android.motion.data.model.SosMessage;

public class SosMessageTransformer extends DataMassager<SosMessage> {
    @Override
    public SosMessage transform(@NonNull SosMessage input) {
        input.setId("SINGLETON_ID");
        return input;
    }
}
