/*
 * Holds the caller's listener only while a permission request is out, and runs it from
 * onRequestPermissionsResult when every result is a grant. When nothing is missing it runs the
 * listener at once, with no request.
 */
package kr.calbeza.aiplayer.seed.fragments;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Runs an action once every permission it needs is granted, asking for the missing ones first.
 * A refusal runs nothing.
 */
public class PermissionCheckFragment extends Fragment {

    private static final int REQUEST_PERMISSIONS = 1;

    private OnPermissionCheckListener listener;

    public interface OnPermissionCheckListener {
        void onPermissionChecked();
    }

    protected void checkAndRequestPermission(OnPermissionCheckListener listener, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                // A second call before the answer replaces the listener, so only the latest action
                // can run.
                this.listener = listener;
                // The whole list is requested, not only the missing permission, so the results
                // cover every permission the action needs.
                requestPermissions(permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
        listener.onPermissionChecked();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        OnPermissionCheckListener pending = listener;
        // Cleared before any check, so a refused or cancelled request never leaves a listener to
        // fire on a later answer.
        listener = null;
        // An empty result array, as from an interrupted request, runs nothing.
        if (requestCode != REQUEST_PERMISSIONS || pending == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        pending.onPermissionChecked();
    }
}
