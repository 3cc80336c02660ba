/*
 * Handles the answer, reject and end broadcast actions by applying them to the call that
 * CallStore.selected() picks, silencing VoiceService first.
 */
package ro.lanlerix.aproape;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.VideoProfile;

public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Call call = CallStore.selected();
        if (call == null) return;
        VoiceService.silence();
        // Answer and reject act only while the chosen call is still ringing, so a late tap after
        // pickup does nothing; end disconnects in any state.
        if ("answer".equals(intent.getAction()) && call.getState() == Call.STATE_RINGING) {
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
        } else if ("reject".equals(intent.getAction()) && call.getState() == Call.STATE_RINGING) {
            call.reject(false, null);
        } else if ("end".equals(intent.getAction())) {
            call.disconnect();
        }
    }
}
