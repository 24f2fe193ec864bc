/*
 * Fills a profile header with the user's picture and nickname, and makes the picture open the
 * profile screen. Stored picture bytes are loaded through Glide when present; otherwise a default
 * drawable chosen by gender through Functions is shown. The click handler checks connectivity each
 * time it is tapped and passes the email and period type on to the profile screen.
 */
package pl.nordenex.bookshelf.debugrank;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.debugrank.userprofile.UserProfileActivity;
import pl.nordenex.bookshelf.utils.Functions;

class SetupHeaderView {

    void setUpView(Context context, ImageView profilePicture, TextView nickNameDeterminer, String userNickName, String userEmail, byte[] userProfilePicture, boolean userGender, String periodType)
    {
        // An empty array means no stored picture; the array must not be null, or this length check
        // throws.
        if(userProfilePicture.length!=0)
        {
            Glide.with(context).load(userProfilePicture).into(profilePicture);
        }else
        {
            Glide.with(context).load(context.getResources().getDrawable(Functions.getUserProfile(userGender))).into(profilePicture);
        }
        nickNameDeterminer.setText(userNickName);

        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The check runs at click time, not during setup, so a header built while offline
                // can still open the profile once the network returns.
                if(Functions.isNetworkAvailable(context))
                {
                    Intent i = new Intent(context, UserProfileActivity.class);
                    // The receiving activity must read these same two extra keys.
                    i.putExtra("user_email", userEmail);
                    i.putExtra("period_type", periodType);
                    context.startActivity(i);
                }else
                {
                    Toast.makeText(context, context.getResources().getString(R.string.you_re_in_offline_mode), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
