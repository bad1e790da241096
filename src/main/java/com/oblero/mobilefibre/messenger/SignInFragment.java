/*
 * Runs the email sign-in screen. onCreateView inflates the layout, keeps the input views, sends
 * four click targets to the single onClick, and makes the layout's toolbar the activity's action
 * bar. In onClick, the back button and the sign-up link both swap this screen for SignUpFragment.
 * The sign-in button checks that both fields are filled, then signs in through FirebaseAuth:
 * success opens MainActivity, and failure marks the email or password field according to the
 * exception type. The forgot-password link asks FirebaseAuth to send a reset email to the typed
 * address.
 */
package com.oblero.mobilefibre.messenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;

public class SignInFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView, so onClick can only use it after the view exists.
     */
    private FirebaseAuth mAuth;
    private Button mSignInButton;
    private TextView mForgotPasswordLink;
    private TextView mSignUpLink;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private ImageButton mBackButton;
    private ProgressBar mProgressBar;

    public SignInFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The container is passed only for layout parameters; with attachToRoot false, the
        // fragment manager attaches the returned view itself.
        View root =  inflater.inflate(R.layout.fragment_sign_in, container, false);
        mAuth = FirebaseAuth.getInstance();

        // Each id must exist in fragment_sign_in; otherwise findViewById returns null and the
        // setOnClickListener calls below throw.
        mSignInButton           = root.findViewById(R.id.button_sign_in);
        mForgotPasswordLink     = root.findViewById(R.id.text_password_link);
        mEmailEditText          = root.findViewById(R.id.input_email);
        mPasswordEditText       = root.findViewById(R.id.input_password);
        mProgressBar            = root.findViewById(R.id.progress_bar);
        mBackButton             = root.findViewById(R.id.back_button);
        mSignUpLink             = root.findViewById(R.id.sign_up_link);

        // All four views share this fragment as their listener, and onClick tells them apart by
        // view id.
        mForgotPasswordLink.setOnClickListener(this);
        mSignInButton.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        mSignUpLink.setOnClickListener(this);

        // The host activity must be an AppCompatActivity, or these casts throw ClassCastException;
        // the title is hidden so only the layout's own toolbar content shows.
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button falls through to the sign-up case, so both open the same screen.
            case R.id.back_button:
            case R.id.sign_up_link:
                Fragment registerFragment = new SignUpFragment();
                // The new fragment replaces whatever is in content_frame and is not added to the
                // back stack, so system Back does not return to this screen.
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, registerFragment)
                        .commit();
                break;
            case R.id.button_sign_in:
                if (mEmailEditText.getText().length() > 0 && mPasswordEditText.getText().length() > 0) {
                    // The bar stays visible until one of the two listeners below hides it.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mAuth.signInWithEmailAndPassword(mEmailEditText.getText().toString(),
                            mPasswordEditText.getText().toString())
                            .addOnFailureListener(e -> {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                // These are separate if statements, so a
                                // FirebaseAuthEmailException is checked first and the invalid-user
                                // and invalid-credentials checks still run after it; a failure of
                                // any other type only hides the progress bar.
                                if (e instanceof FirebaseAuthEmailException) {
                                    mEmailEditText.setError(getText(R.string.error_invalid_email));
                                }
                                if (e instanceof FirebaseAuthInvalidUserException) {
                                    mEmailEditText.setError(getText(R.string.error_invalid_email));
                                } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
                                    mPasswordEditText.setError(getText(R.string.error_invalid_password));
                                }

                            })
                            .addOnSuccessListener(authResult -> {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                Intent intent = new Intent(getContext(), MainActivity.class);
                                // If MainActivity is already in the task, the activities above it,
                                // including this one, are cleared instead of a second MainActivity
                                // being stacked.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            });
                } else {
                    // Only one field gets an error at a time: with both fields empty, only email
                    // is flagged, and the password error appears only once an email is typed.
                    if (mEmailEditText.getText().length() < 1) {
                        mEmailEditText.setError(getText(R.string.empty_email));
                    } else if (mPasswordEditText.getText().length() < 1) {
                        mPasswordEditText.setError(getText(R.string.empty_password));
                    }
                }
                break;
            case R.id.text_password_link:
                String email = mEmailEditText.getText().toString();
                // The only check is that the text contains "@". Without one, nothing is sent and
                // no message appears; otherwise a toast reports whether the request succeeded.
                if (email.contains("@")) {
                    mAuth.sendPasswordResetEmail(email).addOnSuccessListener(aVoid -> Toast.makeText
                            (getContext(), getText(R.string.recovery_message), Toast.LENGTH_SHORT).show())
                            .addOnFailureListener(e -> Toast.makeText
                                    (getContext(), getText(R.string.email_error), Toast.LENGTH_SHORT).show());
                }
        }
    }
}
