/*
 * Runs the registration screen. When all three fields are filled, onClick creates a Firebase
 * account from the email and password. On success, it writes a profile map with the new uid, the
 * typed name and the email to that user's document, and opens MainActivity only after that write
 * succeeds. An account-creation failure is shown as an error on the email or password field, and
 * every empty field is flagged separately. The sign-in link swaps this screen for SignInFragment
 * in the same container.
 */
package com.oblero.mobilefibre.messenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.oblero.mobilefibre.messenger.model.User;

import java.util.HashMap;
import java.util.Map;

public class SignUpFragment extends Fragment implements View.OnClickListener {
    private TextView mSignInLink;
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mUserNameView;
    private Button mSignUpButton;
    private ProgressBar mProgressBar;

    public SignUpFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The sign-in link and the sign-up button are the only click targets, and both route to
        // onClick.
        View root = inflater.inflate(R.layout.fragment_sign_up, container, false);
        mSignInLink = root.findViewById(R.id.sign_in_link);
        mSignInLink.setOnClickListener(this);

        // These views are read in onClick, so they must exist in fragment_sign_up or the getText
        // calls there throw.
        mUserNameView = root.findViewById(R.id.username_edit_text);
        mEmailView = root.findViewById(R.id.input_email);
        mPasswordView = root.findViewById(R.id.input_password);
        mProgressBar = root.findViewById(R.id.progress_bar);
        mSignUpButton = root.findViewById(R.id.sign_up_button);
        mSignUpButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_link:
                Fragment signInFragment = new SignInFragment();
                // The fragment in content_frame is replaced without a back-stack entry, so Back
                // does not come back to this form.
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, signInFragment)
                        .commit();
                break;
            case R.id.sign_up_button:
                // The text is read once here, and the lambdas below capture these values, so edits
                // made while the request runs do not change what is stored.
                String email = mEmailView.getText().toString();
                String password = mPasswordView.getText().toString();
                String userName = mUserNameView.getText().toString();

                // The request starts only when all three strings are non-empty; whitespace-only
                // input counts as filled.
                if(!email.isEmpty() && !password.isEmpty() && !userName.isEmpty()) {
                    mProgressBar.setVisibility(View.VISIBLE);

                    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                            .addOnSuccessListener(authResult -> {
                                // The uid of the new account is used both as the key of the
                                // profile document and as its "userid" value.
                                String userId = authResult.getUser().getUid();
                                // Firestore set with a plain map writes the document as exactly
                                // these three fields: userid, name and email.
                                Map<String, Object> data = new HashMap<>();
                                data.put("userid", userId);
                                data.put("name", userName);
                                data.put("email", email);

                                // MainActivity starts only after the profile write succeeds. If
                                // the write fails, the progress bar goes and the exception text is
                                // toasted.
                                User.getReference(userId).set(data).addOnSuccessListener(aVoid -> {
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    Intent signInIntent = new Intent(getContext(), MainActivity.class);
                                    signInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(signInIntent);
                                }).addOnFailureListener(e -> {
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                                });
                            }).addOnFailureListener(e -> {
                                // Each failure hides the progress bar first; a failure matching
                                // none of the checks below shows nothing else.
                                mProgressBar.setVisibility(View.INVISIBLE);
                                // The first two checks are independent ifs, so a collision sets
                                // the email-collision message on the email field. Any later
                                // matching check can overwrite an error on the same field.
                                if (e instanceof FirebaseAuthEmailException) {
                                    mEmailView.setError(getText(R.string.error_invalid_email));
                                }
                                if (e instanceof FirebaseAuthUserCollisionException) {
                                    mEmailView.setError(getText(R.string.error_email_collision));
                                }
                                if (e instanceof FirebaseAuthInvalidUserException) {
                                    mEmailView.setError(getText(R.string.error_invalid_email));
                                } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
                                    mPasswordView.setError(getText(R.string.error_invalid_password));
                                }
                            });
                }

                // These checks run after the request block and flag every empty field on its own.
                // For example, an empty email and an empty username both get errors, while a
                // filled password gets none.
                if (email.isEmpty()) {
                    mEmailView.setError(getText(R.string.empty_email));
                }

                if (password.isEmpty()) {
                    mPasswordView.setError(getText(R.string.empty_password));
                }

                if (userName.isEmpty()) {
                    mUserNameView.setError(getText(R.string.empty_nickname));
                }

                break;

        }
    }
}
