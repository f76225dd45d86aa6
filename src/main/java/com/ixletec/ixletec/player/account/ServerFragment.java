/*
 * Reads the host typed on the server page and, when the user taps continue, loads that server's
 * cloud service configuration in the background while a progress dialog shows. Both outcomes go
 * back through the activity's SignInHandler: success posts a runnable that stores the
 * configuration on the activity and opens the cloud sign-in, and failure sends MSG_ERROR, which
 * dismisses the dialog and shows the server error text.
 */
package com.ixletec.ixletec.player.account;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.widget.ServiceHostEditText;
import com.ixletec.protostyle.account.ServiceConfiguration;
import com.ixletec.protostyle.util.LoadingCallback;
import com.ixletec.protostyle.util.ProtostyleLog;

/**
 * Page 1: the user names the server to sign in to. Its service configuration is loaded, and the
 * cloud sign-in page follows.
 */
public class ServerFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ServerFragment.class.getSimpleName();

    private ServiceHostEditText hostText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_in_server, container, false);
        hostText = (ServiceHostEditText) view.findViewById(R.id.server_host);
        view.findViewById(R.id.server_continue).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        final SignInActivity activity = (SignInActivity) getActivity();
        activity.hideKeyboard();
        // The dialog has no cancel listener; it is dismissed either by the success runnable below
        // or by MSG_ERROR handling in SignInHandler.
        activity.showProgressDialog(null);
        ServiceConfiguration.loadCloudConfiguration(hostText.getText().toString(),
                new LoadingCallback<ServiceConfiguration>() {
                    @Override
                    public void onLoaded(final ServiceConfiguration config) {
                        // Posted to the activity's UI handler so the dialog, the stored
                        // configuration and the page change all happen on that handler's thread,
                        // in this order.
                        SignInActivity.getUiHandler(activity).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.dismissProgressDialog(activity.getProgressDialog());
                                activity.setServiceConfig(config);
                                activity.showQrLogin();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable error) {
                        ProtostyleLog.e(TAG, error, "Could not load the service configuration");
                        // MSG_ERROR dismisses the progress dialog and toasts this text; the user
                        // stays on this page because the handler only goes back from page 4.
                        SignInActivity.getUiHandler(activity).obtainMessage(SignInHandler.MSG_ERROR,
                                activity.getText(R.string.server_error)).sendToTarget();
                    }
                });
    }
}
