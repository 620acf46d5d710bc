/*
 * On a click, reads the id and password fields, shows a wait dialog and calls API.login. The
 * callback closes the dialog, then either stores the credentials and replaces this screen with the
 * category list, or shows a toast picked from the answer's error code. Everything after the click
 * runs in that one callback, so the fields are read before the call and kept as final locals.
 */
package kr.calbeza.aiplayer.seed.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import kr.calbeza.aiplayer.seed.R;
import kr.calbeza.aiplayer.seed.api.API;
import kr.calbeza.aiplayer.seed.api.Login;
import kr.calbeza.aiplayer.seed.utils.DAO;
import kr.calbeza.aiplayer.seed.utils.DialogUtils;

/**
 * Logs a member in with API.login. Only a successful answer stores the id and password and opens
 * the category list; each refusal shows its own message.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    private EditText idView;
    private EditText passwordView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        idView = view.findViewById(R.id.login_id);
        passwordView = view.findViewById(R.id.login_password);
        view.findViewById(R.id.login_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the id is trimmed; the password is sent exactly as typed, spaces included.
        final String id = idView.getText().toString().trim();
        final String password = passwordView.getText().toString();
        final ProgressDialog waitDialog = DialogUtils.showWaitProgress(getActivity());
        API.login(id, password, (login, error) -> {
            // Dismissed first so that no branch below leaves the dialog open.
            DialogUtils.dismiss(waitDialog);
            // A null answer means the call itself failed, and it gets the same generic message as
            // an unknown error code.
            if (login == null) {
                Toast.makeText(getActivity(), R.string.msg_failure, Toast.LENGTH_SHORT).show();
            } else if (login.isSuccessful()) {
                // Stored before the transaction so that the category list and any later start find
                // the login in DAO.
                DAO.setId(id);
                DAO.setPassword(password);
                API.loggingForLogin();
                // getId() is the id of the container this fragment sits in, so the category list
                // takes its place there.
                getFragmentManager().beginTransaction().replace(getId(), new CategoryListFragment()).commit();
            } else if (Login.ERROR_PAID.equals(login.getError())) {
                Toast.makeText(getActivity(), R.string.msg_login_not_paid, Toast.LENGTH_SHORT).show();
            } else if (Login.ERROR_ID.equals(login.getError())) {
                Toast.makeText(getActivity(), R.string.msg_login_id, Toast.LENGTH_SHORT).show();
            } else if (Login.ERROR_PW.equals(login.getError())) {
                Toast.makeText(getActivity(), R.string.msg_login_pw, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.msg_failure, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
