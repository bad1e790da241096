package com.oblero.mobilefibre.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Hosts ChatFragment for the chat whose id arrives in the "messages.chat_key" extra. The chat and
 * group-edit fragments replace content_frame themselves.
 */
public class MessagesActivity extends AppCompatActivity {

    public static void start(Context context, String chatId) {
        context.startActivity(NotificationMessagingService.getIntent(context, chatId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrame = new FrameLayout(this);
        contentFrame.setId(R.id.content_frame);
        setContentView(contentFrame);
        String chatKey = getIntent().getStringExtra("messages.chat_key");
        // A recreated activity gets its fragments and back stack back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ChatFragment(chatKey)).commit();
        }
    }

    /**
     * MediaUtils starts the camera and the photo library from this activity, so their results are
     * handed on to the fragments that asked for them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
