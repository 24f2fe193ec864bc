/*
 * Backs a RecyclerView that shows a reader ranking: position 0 is a header summarising the
 * logged-in user's own place, and every later position is one ranked user from the list. Each item
 * row has a name with a masked e-mail, a rank label, a count, a picture, a premium seal, an
 * expandable panel of social links and a profile button. getItem shifts adapter positions down by
 * one to skip the header, and pos() finds the current user's list index, which both the header
 * text and the row highlighting rely on. The header's tap-to-scroll needs onAttachedToRecyclerView
 * to have stored the RecyclerView first.
 */
package pl.nordenex.bookshelf.ranking.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

import pl.nordenex.bookshelf.R;
import pl.nordenex.bookshelf.ranking.objects.DataRanking;
import pl.nordenex.bookshelf.user.usertabs.ProfileUserActivity;
import pl.nordenex.bookshelf.utils.Functions;

public class ListAdapterRanking extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private Context context;
    /**
     * Adapter position of the current user's row, written when the header binds (list index plus
     * one, or 0 if absent) and read later by the header's scroll listener.
     */
    private int pos = 0;
    private ArrayList<DataRanking> arrayList;

    /**
     * 0 or 3 selects book counts and 1 or 4 selects page counts; 2 only changes how the header
     * looks to logged-out users.
     */
    private int RANKING_TYPE;
    private boolean MONTH_RANKING;

    private RecyclerView recyclerView;

    /**
     * The list is kept by reference, not copied, so the removal below changes the caller's list as
     * well.
     */
    public ListAdapterRanking(ArrayList<DataRanking> arrayList, Context context, int Ranking_type, boolean Month_ranking) {
        this.context = context;
        this.arrayList = arrayList;
        this.RANKING_TYPE = Ranking_type;
        this.MONTH_RANKING = Month_ranking;

        if (MONTH_RANKING) {
            // Drops the list's first entry, so a list with three entries leaves two rows; an empty
            // list throws IndexOutOfBoundsException here.
            arrayList.remove(0);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so the header's click listener can reach the layout manager to scroll; until this
        // runs the field is null.
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_adapter_ranking_item_new, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_adapter_ranking_header, parent, false);
            return new ViewHolderHeader(itemView);
        }
        // getItemViewType returns only the two known types, so this is reached only if another
        // type is ever added.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int viewType = holder.getItemViewType();

        switch (viewType) {
            case TYPE_HEADER: {
                ViewHolderHeader headerHolder = (ViewHolderHeader) holder;

                if (Functions.isLogged(context)) {
                    // The user's list index plus one is their adapter position, because the header
                    // occupies position 0. If the user is absent, pos() gives -1 and pos becomes
                    // 0.
                    pos = pos() + 1;
                    int posx;

                    // Month rankings label each row with its position plus one (see the item
                    // branch), so the header adds the same offset; a user at list index 4 is
                    // adapter position 5 and reads "5" normally or "6" in a month ranking.
                    if (MONTH_RANKING) {
                        posx = pos + 1;
                    } else {
                        posx = pos;
                    }

                    // Checked again rather than testing pos, which is already shifted by one. The
                    // else branch covers a user who is logged in but not in the list.
                    if (pos() != -1) {
                        DataRanking dataRanking = getItem(pos);

                        // When logged in, type 2 matches neither branch, so the text stays as the
                        // layout left it.
                        if (RANKING_TYPE == 0 || RANKING_TYPE == 3) {
                            headerHolder.tvInfo.setText(String.format(context.getResources().getString(R.string.ranking_pos_info),
                                    posx,
                                    dataRanking.getBooksCount()));
                        } else if (RANKING_TYPE == 1 || RANKING_TYPE == 4) {
                            headerHolder.tvInfo.setText(String.format(context.getResources().getString(R.string.ranking_pos_pages_info),
                                    posx,
                                    dataRanking.getBooksCount()));
                        }

                        headerHolder.tvInfo.setOnClickListener(view -> {

                            // SNAP_TO_START makes the scroll stop with the user's row aligned to
                            // the top of the list instead of just entering view.
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(context) {
                                @Override
                                protected int getVerticalSnapPreference() {
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };

                            // Reads the field when tapped, not when bound, so it uses the last
                            // value written by a header bind.
                            smoothScroller.setTargetPosition(pos);
                            this.recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        });
                    } else {
                        headerHolder.tvInfo.setText(context.getResources().getString(R.string.you_have_to_read_100pages));
                        headerHolder.constraintLayout.setBackgroundColor(context.getResources().getColor(R.color.red));
                    }
                } else {
                    // For type 2 a logged-out user sees no header text; other types get a red bar
                    // explaining that login is required.
                    if (RANKING_TYPE == 2) {
                        headerHolder.tvInfo.setVisibility(View.GONE);
                    } else {
                        headerHolder.constraintLayout.setBackgroundColor(context.getResources().getColor(R.color.red));
                        headerHolder.tvInfo.setText(R.string.ranking_user_not_logged);
                    }
                }
                break;
            }
            case TYPE_ITEM: {
                ViewHolder itemHolder = (ViewHolder) holder;
                // getItem subtracts one, so adapter position 1 maps to list index 0.
                int adapterPosition = holder.getAdapterPosition();

                DataRanking dataRanking = getItem(adapterPosition);

                String email = dataRanking.getEmail();
                String name = dataRanking.getName();

                // Mask the local part of the e-mail, keeping its first and last character
                String mailNew = email.substring(0, email.indexOf("@") - 1);
                String emailFinal = new StringBuilder(email).replace(1, Math.max(1, mailNew.length()), "..").toString();

                String nameFinal = String.format("%s (%s)", name, emailFinal);

                String positionFinal;

                String pos = String.valueOf(position);

                // In the full ranking the first three positions show an emoji built from a code
                // point instead of a number; month rankings always show position plus one with no
                // emoji.
                if (!MONTH_RANKING) {
                    if (position == 1) {
                        positionFinal = Functions.getEmojiByUnicode(0x1F947);
                    } else if (position == 2) {
                        positionFinal = Functions.getEmojiByUnicode(0x1F948);
                    } else if (position == 3) {
                        positionFinal = Functions.getEmojiByUnicode(0x1F949);
                    } else {
                        positionFinal = String.format("%s.", pos);
                    }
                } else {
                    positionFinal = String.format("%s.", String.valueOf(position + 1));
                }

                itemHolder.tvNumber.setText(positionFinal);
                itemHolder.tvName.setText(nameFinal);

                String booksCount = String.valueOf(dataRanking.getBooksCount());
                String countFinal;

                // Types outside these four branches leave tvCount with whatever text a recycled
                // holder last had.
                if (RANKING_TYPE == 0 || RANKING_TYPE == 3) {
                    countFinal = String.format(context.getString(R.string.ranking_readed_books), booksCount);
                    itemHolder.tvCount.setText(countFinal);
                } else if (RANKING_TYPE == 1 || RANKING_TYPE == 4) {
                    countFinal = String.format(context.getString(R.string.ranking_readed_pages), booksCount);
                    itemHolder.tvCount.setText(countFinal);
                }

                // The current user's row is tinted with the accent colour. Every other row is set
                // back to grey explicitly, because recycled holders would otherwise keep the
                // accent colour from an earlier bind.
                if (position == pos() + 1) {
                    itemHolder.tvName.setTextColor(context.getResources().getColor(R.color.colorAccent));
                    itemHolder.tvNumber.setTextColor(context.getResources().getColor(R.color.colorAccent));
                    itemHolder.tvCount.setTextColor(context.getResources().getColor(R.color.colorAccent));
                } else {
                    itemHolder.tvName.setTextColor(Color.parseColor("#808080"));
                    itemHolder.tvNumber.setTextColor(Color.parseColor("#808080"));
                    itemHolder.tvCount.setTextColor(Color.parseColor("#808080"));
                }

                byte[] pp = dataRanking.getImageByte();

                // An empty array means there is no picture, so the placeholder is shown.
                if (pp.length != 0) {
                    Glide.with(context)
                            .load(pp)
                            .into(itemHolder.profilePicture);
                } else {
                    Glide.with(context).load(R.drawable.avatar_placeholder).into(itemHolder.profilePicture);
                }

                // Reset first so a recycled holder that showed a premium user does not keep the
                // seal and border.
                itemHolder.ivSeal.setVisibility(View.GONE);
                itemHolder.profilePicture.setBorderWidth(0);

                if (dataRanking.getPremiumUser()) {
                    itemHolder.ivSeal.setVisibility(View.VISIBLE);
                    itemHolder.profilePicture.setBorderWidth(10);
                    itemHolder.profilePicture.setBorderColor(context.getResources().getColor(R.color.gold500));

                } else {
                    itemHolder.ivSeal.setVisibility(View.GONE);
                    itemHolder.profilePicture.setBorderWidth(0);
                    itemHolder.profilePicture.setBorderColor(context.getResources().getColor(R.color.gold500));
                }

                // Collapsing on every bind stops a recycled holder from showing another user's
                // open panel.
                itemHolder.expandableLayout.collapse();

                // Toggles the panel and turns the arrow 180 degrees. Links are only set up when
                // the panel opens, using this row's dataRanking captured by the lambda.
                itemHolder.view_container.setOnClickListener(view -> {

                    if (itemHolder.expandableLayout.isExpanded()) {
                        itemHolder.expandableLayout.collapse();
                        itemHolder.ivArrow.animate().rotation(0F);

                    } else {

                        itemHolder.expandableLayout.expand();
                        itemHolder.ivArrow.animate().rotation(180F);

                        // Each link icon is shown only when its stored name is longer than two
                        // characters; shorter or empty values hide the icon. The YouTube icon
                        // keeps its own colour, while the others are tinted.
                        if (dataRanking.getTwitterName().length() > 2) {
                            Functions.setVectorColor(context, itemHolder.ivTwitter, R.color.about_twitter_color);
                            Functions.browserOpener(context, itemHolder.ivTwitter, "https://twitter.com/" + dataRanking.getTwitterName());
                            itemHolder.ivTwitter.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.ivTwitter.setVisibility(View.GONE);
                        }

                        if (dataRanking.getInstagramName().length() > 2) {
                            Functions.setVectorColor(context, itemHolder.ivInstagram, R.color.about_instagram_color);
                            Functions.browserOpener(context, itemHolder.ivInstagram, "https://www.instagram.com/" + dataRanking.getInstagramName());
                            itemHolder.ivInstagram.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.ivInstagram.setVisibility(View.GONE);
                        }

                        if (dataRanking.getYoutubeName().length() > 2) {
                            Functions.browserOpener(context, itemHolder.ivYt, "https://www.youtube.com/" + dataRanking.getYoutubeName());
                            itemHolder.ivYt.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.ivYt.setVisibility(View.GONE);
                        }

                        if (dataRanking.getWebPage().length() > 2) {
                            Functions.setVectorColor(context, itemHolder.ivWebPage, R.color.cardview_dark_background);
                            // The web page value is opened as given, without a prefix, unlike the
                            // three profile names above, which are appended to a base address.
                            Functions.browserOpener(context, itemHolder.ivWebPage, dataRanking.getWebPage());
                            itemHolder.ivWebPage.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.ivWebPage.setVisibility(View.GONE);
                        }
                    }
                });

                itemHolder.viewProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the raw e-mail for lookup and the masked form for display, plus
                        // name, picture bytes and premium flag, so the profile screen can draw
                        // itself straight from these extras.
                        Intent intent = new Intent(context, ProfileUserActivity.class);
                        intent.putExtra("user_email", dataRanking.getEmail());
                        intent.putExtra("user_formatted_email", emailFinal);
                        intent.putExtra("user_name", dataRanking.getName());
                        intent.putExtra("user_profile_picture", dataRanking.getImageByte());
                        intent.putExtra("user_premium", dataRanking.getPremiumUser());

                        context.startActivity(intent);
                    }
                });
            }
            break;
        }
    }

    /**
     * Linear scan that returns the first list index whose e-mail equals the logged-in user's, or
     * -1 if none matches. It runs on every item bind, so each bind costs one pass over the list.
     */
    private int pos() {

        int pos = -1;

        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).getEmail().equals(Functions.getUserEmail(context))) {
                return i;
            }
        }

        return pos;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private DataRanking getItem(int position) {
        // Shifts by one for the header. Position 0 would request index -1, so only item positions
        // may call this.
        return arrayList.get(position - 1);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty list still shows the header alone.
        return arrayList.size() + 1;
    }

    /**
     * Holds the views of one ranked-user row from list_adapter_ranking_item_new, looked up once
     * per inflated view so binds only set values.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvCount, tvNumber;
        ConstraintLayout view_container;
        CircleImageView profilePicture;
        ExpandableLayout expandableLayout;
        ImageView ivSeal, ivYt, ivWebPage, ivInstagram, ivTwitter, ivArrow;
        Button viewProfile;

        ViewHolder(View view) {
            super(view);

            tvName = view.findViewById(R.id.tv_name_mail);
            tvCount = view.findViewById(R.id.tv_readed_books);
            tvNumber = view.findViewById(R.id.tv_lp);
            view_container = view.findViewById(R.id.view_container);
            profilePicture = view.findViewById(R.id.profilePicture);
            expandableLayout = view.findViewById(R.id.expandableLayout);
            ivArrow = view.findViewById(R.id.ivArrow);
            viewProfile = view.findViewById(R.id.buttonViewProfile);
            ivInstagram = view.findViewById(R.id.ivInstagram);
            ivTwitter = view.findViewById(R.id.ivTwitter);
            ivWebPage = view.findViewById(R.id.ivWebPage);
            ivYt = view.findViewById(R.id.ivYt);
            ivSeal = view.findViewById(R.id.ivSeal);
        }
    }

    /**
     * Holds the header's info text and its background layout, which onBindViewHolder turns red for
     * the not-logged-in and not-ranked states.
     */
    class ViewHolderHeader extends RecyclerView.ViewHolder {

        TextView tvInfo;
        ConstraintLayout constraintLayout;

        ViewHolderHeader(View view) {
            super(view);

            constraintLayout = view.findViewById(R.id.constraint_header);
            tvInfo = view.findViewById(R.id.tvInfoRecommendedAction);
        }
    }
}
