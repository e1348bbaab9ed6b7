/*
 * Builds one list row per social feed item and binds it from the item's fields. getView picks a
 * layout from the item's platform string, and for "belroto" also from its type. It loads images
 * with Picasso, fills text and fonts, and attaches click handlers. Clicks go to the Listener set
 * with setListener. The like state is shared between the PrefsManager entry keyed by item id and
 * the item's own likeStatus flag: each bind reads the stored value into the flag, and each like
 * click flips both. The like count is read back from the row's text through shownLikes.
 */
package com.belroto.partnerustamusicofficial.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.core.dblib.PrefsManager;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.activities.MainActivity;
import com.belroto.partnerustamusicofficial.models.SocialFeedItem;
import com.belroto.partnerustamusicofficial.utils.Functions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * A list adapter for social feed items. It picks a row layout by platform and, for Belroto, also
 * by type. It binds text, images and a like toggle that is stored locally per item id.
 */
public class SocialFeedAdapter extends ArrayAdapter {
    /**
     * Cast to Activity in getView to get a LayoutInflater, so the adapter only works when built
     * with an Activity context; any other Context throws ClassCastException there.
     */
    Context context;
    /**
     * Layout inflated first for every row. It is returned unchanged, with nothing bound, when an
     * item's content is the text "null" or its platform matches no case.
     */
    int layoutResourceId;
    /**
     * The same list instance is passed to the ArrayAdapter constructor, so the superclass count
     * and data.get(position) index the same items.
     */
    private ArrayList<SocialFeedItem> data = new ArrayList<>();
    /**
     * Must be set through setListener before rows are bound. getView calls onAtTheEndOfView
     * whenever the last position is bound, and every row's click handlers call into it.
     */
    Listener listener;
    /**
     * Holds one entry per item id: "liked" when the user liked it, "" when not liked or unliked. A
     * missing key reads as "" through the default passed to getString.
     */
    PrefsManager localStorage;
    /**
     * Colour string applied only to the titles of "belroto" rows, parsed with Color.parseColor on
     * each bind.
     */
    String color;
    /**
     * Used here only for sendEventAnalytics on like and unlike clicks; number formatting goes
     * through the static Functions.formatNumber.
     */
    Functions functions;
    Typeface tfMedium;
    Typeface tfRegular;

    public SocialFeedAdapter(Context context, int layoutResourceId, ArrayList<SocialFeedItem> data,
                             String color, PrefsManager localStorage, Functions functions) {

        // The list reaches the superclass here, which makes getView get called for each of its
        // positions.
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.localStorage = localStorage;
        this.color = color;
        this.functions = functions;

        // Both typefaces are created once per adapter from the app's assets and shared by every
        // row, instead of being loaded again on each bind.
        tfMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        tfRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    /**
     * Replaces any earlier listener. The row handlers read the field when they are clicked, so
     * rows already on screen use the new listener too.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {

        // Every call inflates new views and a new holder; convertView is not read, so nothing
        // carries over from an earlier bind of the same position.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Fallback row, kept only when no platform branch below replaces it.
        View row = inflater.inflate(layoutResourceId, parent, false);
        // Fields of the holder stay null for any view the chosen layout does not provide; for
        // example, imgPicture is null in the Facebook no-image layout.
        final ViewHolder holder = new ViewHolder();

        // Final because the click handlers and the Picasso callback capture it. Each handler
        // therefore acts on the item the row was bound to, not on whatever sits at that position
        // later.
        final SocialFeedItem feedItem = data.get(position);
        // Compares with the four-letter text "null", not with a Java null. An item whose content
        // text is "null" gets the empty fallback row.
        if (!feedItem.getContent().equals("null")) {
            // Exact, case-sensitive match on the platform string. A value such as "Facebook" hits
            // no case and leaves the fallback row.
            switch (feedItem.getPlatform()) {
                case "facebook":
                    // The image text decides between two Facebook layouts. Only the layout with a
                    // picture needs imgPicture looked up and loaded.
                    if (!feedItem.getImage().equals("null")) {
                        row = inflater.inflate(R.layout.layout_item_socialfeed_facebook, parent, false);
                        holder.imgPicture = (ImageView) row.findViewById(R.id.imgPicture);
                        holder.txtViewTitle = (TextView) row.findViewById(R.id.txtViewTitle);
                        holder.txtViewMesssage = (TextView) row.findViewById(R.id.txtViewMessage);
                        holder.txtViewDate = (TextView) row.findViewById(R.id.txtViewDate);
                        holder.imgAvatar = (ImageView) row.findViewById(R.id.imgAvatar);
                        holder.imgOpenWebView = (ImageView) row.findViewById(R.id.imgOpenWebView);
                        holder.txtViewOpenWebView = (TextView) row.findViewById(R.id.txtViewOpenWebView);
                        holder.txtViewLikeCount = (TextView) row.findViewById(R.id.txtViewLikeCount);

                        // NO_CACHE and NO_STORE make Picasso skip its memory cache for reading and
                        // writing, so the image is fetched again on every bind.
                        Picasso.with(context).load(feedItem.getImage())
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgPicture);

                    } else {
                        row = inflater.inflate(R.layout.layout_item_socialfeed_facebook_noimage, parent, false);
                        holder.txtViewTitle = (TextView) row.findViewById(R.id.txtViewTitle);
                        holder.txtViewMesssage = (TextView) row.findViewById(R.id.txtViewMessage);
                        holder.txtViewDate = (TextView) row.findViewById(R.id.txtViewDate);
                        holder.imgAvatar = (ImageView) row.findViewById(R.id.imgAvatar);
                        holder.imgOpenWebView = (ImageView) row.findViewById(R.id.imgOpenWebView);
                        holder.txtViewOpenWebView = (TextView) row.findViewById(R.id.txtViewOpenWebView);
                        holder.txtViewLikeCount = (TextView) row.findViewById(R.id.txtViewLikeCount);
                    }

                    // Runs for both Facebook layouts. RoundedCornersTransformation(100, 20) rounds
                    // the avatar with a radius of 100 and a margin of 20.
                    Picasso.with(context).load(feedItem.getAvatar())
                            .transform(new RoundedCornersTransformation(100, 20))
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(holder.imgAvatar);

                    // These lookups come after the image branch, so both Facebook layouts must
                    // declare rootView, imgLike, redirectLayout and likeLayout. Otherwise the
                    // listener calls below throw NullPointerException.
                    holder.rootView = (RelativeLayout) row.findViewById(R.id.rootView);
                    holder.imgLike = (ImageView) row.findViewById(R.id.imgLike);
                    holder.redirectLayout = (RelativeLayout) row.findViewById(R.id.redirectLayout);
                    holder.likeLayout = (RelativeLayout) row.findViewById(R.id.likeLayout);

                    holder.txtViewDate.setTypeface(tfRegular);
                    holder.txtViewMesssage.setTypeface(tfRegular);
                    holder.txtViewOpenWebView.setTypeface(tfRegular);
                    holder.txtViewLikeCount.setTypeface(tfRegular);
                    holder.txtViewTitle.setTypeface(tfMedium);

                    // An empty video string keeps whatever label and icon the layout defines. Any
                    // other value swaps in the watch label and the video icon.
                    if (!feedItem.getVideo().equals("")) {
                        holder.txtViewOpenWebView.setText("Hemen İzle!");
                        Picasso.with(context).load(R.drawable.ic_openinvideo)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgOpenWebView);
                    }

                    // Only the Facebook branch formats the initial count. The other platforms show
                    // getLikes() as it is, and shownLikes later parses either form.
                    holder.txtViewLikeCount.setText(Functions.formatNumber(feedItem.getLikes()));
                    holder.txtViewTitle.setText(feedItem.getName());
                    holder.txtViewMesssage.setText(feedItem.getContent());
                    holder.txtViewDate.setText(feedItem.getDate());

                    // Sets the item's likeStatus from storage before any click can happen. The
                    // like handler below branches on that flag, not on storage.
                    if (localStorage.getString(feedItem.getId(), "").equals("")) {
                        feedItem.setLikeStatus(false);
                        holder.txtViewLikeCount.setTextColor(Color.parseColor("#B8B8B8"));
                        Picasso.with(context).load(R.drawable.ic_unlikefeed)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgLike);
                    } else {
                        feedItem.setLikeStatus(true);
                        holder.txtViewLikeCount.setTextColor(Color.parseColor("#DF342E"));
                        Picasso.with(context).load(R.drawable.ic_like)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgLike);
                    }

                    holder.redirectLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes the item's URL and video string as they are; the video string
                            // is "" when the item has none.
                            listener.onFacebookClick(feedItem.getUrl(), feedItem.getVideo());
                        }
                    });

                    holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is told first, on both like and unlike, before the
                            // stored state, the icon or the count change.
                            listener.onLikeClick(feedItem.getId());

                            if (feedItem.isLikeStatus()) {
                                // Unlike button pressed
                                functions.sendEventAnalytics("social_feed", "facebook_unlike");

                                // Unliking writes "" rather than removing the key, which reads the
                                // same as never liked on the next bind.
                                localStorage.save(feedItem.getId(), "");
                                Picasso.with(context).load(R.drawable.ic_unlikefeed)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                        .into(holder.imgLike);

                                // The count is read back from the on-screen text, not from the
                                // model, so the displayed text is the running value.
                                int count = shownLikes(holder);

                                // A shown count of 0 is not decremented. Neither the text nor its
                                // colour changes in that case, so the count never goes below zero.
                                if (count != 0) {
                                    count--;
                                    // The new count is written to the item too, so a later bind of
                                    // this row starts from it. For example, a shown "12" becomes
                                    // 11, stored as "11" and shown through formatNumber.
                                    feedItem.setLikes(count + "");
                                    holder.txtViewLikeCount.setTextColor(Color.parseColor("#B8B8B8"));
                                    holder.txtViewLikeCount.setText(Functions.formatNumber(count + ""));
                                }

                                feedItem.setLikeStatus(false);
                            } else {
                                // Like button pressed
                                functions.sendEventAnalytics("social_feed", "facebook_like");

                                // Any non-empty value marks the item as liked on the next bind;
                                // "liked" is the value written here.
                                localStorage.save(feedItem.getId(), "liked");
                                Picasso.with(context).load(R.drawable.ic_like)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                        .into(holder.imgLike);

                                // Example: a shown "1.499" parses to 1499, becomes 1500, is stored
                                // on the item as "1500" and is shown as formatNumber("1500").
                                int count = shownLikes(holder);
                                count++;

                                feedItem.setLikes(count + "");
                                holder.txtViewLikeCount.setTextColor(Color.parseColor("#DF342E"));
                                holder.txtViewLikeCount.setText(Functions.formatNumber(count + ""));

                                feedItem.setLikeStatus(true);
                            }
                        }
                    });

                    break;
                case "twitter":
                    // One layout serves all Twitter items, with or without an image; imgPicture is
                    // never looked up here.
                    row = inflater.inflate(R.layout.layout_item_socialfeed_twitter, parent, false);

                    holder.rootView = (RelativeLayout) row.findViewById(R.id.rootView);
                    holder.redirectLayout = (RelativeLayout) row.findViewById(R.id.redirectLayout);
                    holder.likeLayout = (RelativeLayout) row.findViewById(R.id.likeLayout);
                    holder.txtViewTitle = (TextView) row.findViewById(R.id.txtViewTitle);
                    holder.txtViewMesssage = (TextView) row.findViewById(R.id.txtViewMessage);
                    holder.txtViewDate = (TextView) row.findViewById(R.id.txtViewDate);
                    holder.imgOpenWebView = (ImageView) row.findViewById(R.id.imgOpenWebView);
                    holder.txtViewOpenWebView = (TextView) row.findViewById(R.id.txtViewOpenWebView);
                    holder.txtViewLikeCount = (TextView) row.findViewById(R.id.txtViewLikeCount);
                    holder.imgLike = (ImageView) row.findViewById(R.id.imgLike);
                    holder.imgAvatar = (ImageView) row.findViewById(R.id.imgAvatar);

                    Picasso.with(context).load(feedItem.getAvatar())
                            .transform(new RoundedCornersTransformation(100, 20))
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(holder.imgAvatar);

                    holder.txtViewDate.setTypeface(tfRegular);
                    holder.txtViewMesssage.setTypeface(tfRegular);
                    holder.txtViewOpenWebView.setTypeface(tfRegular);
                    holder.txtViewLikeCount.setTypeface(tfRegular);
                    holder.txtViewTitle.setTypeface(tfMedium);

                    // The handle is shown with an "@" prefix: a name "x" becomes "@x".
                    String txt = "@" + feedItem.getName();

                    // Raw model value. It must be digits, optionally grouped with dots, for
                    // shownLikes to parse it after a like click.
                    holder.txtViewLikeCount.setText(feedItem.getLikes());
                    holder.txtViewTitle.setText(txt);
                    holder.txtViewMesssage.setText(feedItem.getContent());
                    holder.txtViewDate.setText(feedItem.getDate());

                    if (!feedItem.getVideo().equals("")) {
                        holder.txtViewOpenWebView.setText("Hemen İzle!");
                        Picasso.with(context).load(R.drawable.ic_openinvideo)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgOpenWebView);
                    }

                    if (localStorage.getString(feedItem.getId(), "").equals("")) {
                        feedItem.setLikeStatus(false);
                        holder.txtViewLikeCount.setTextColor(Color.parseColor("#B8B8B8"));
                        Picasso.with(context).load(R.drawable.ic_unlikefeed)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgLike);
                    } else {
                        feedItem.setLikeStatus(true);
                        holder.txtViewLikeCount.setTextColor(Color.parseColor("#DF342E"));
                        Picasso.with(context).load(R.drawable.ic_like)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgLike);
                    }

                    holder.redirectLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same contract as the Facebook handler, but routed to onTwitterClick.
                            listener.onTwitterClick(feedItem.getUrl(), feedItem.getVideo());
                        }
                    });

                    holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The toggle below mirrors the Facebook one and differs only in the
                            // analytics event names.
                            listener.onLikeClick(feedItem.getId());

                            if (feedItem.isLikeStatus()) {
                                // Unlike button pressed
                                functions.sendEventAnalytics("social_feed", "twitter_unlike");

                                localStorage.save(feedItem.getId(), "");
                                Picasso.with(context).load(R.drawable.ic_unlikefeed)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                        .into(holder.imgLike);

                                int count = shownLikes(holder);

                                if (count != 0) {
                                    count--;
                                    feedItem.setLikes(count + "");
                                    holder.txtViewLikeCount.setTextColor(Color.parseColor("#B8B8B8"));
                                    holder.txtViewLikeCount.setText(Functions.formatNumber(count + ""));
                                }

                                feedItem.setLikeStatus(false);
                            } else {
                                // Like button pressed
                                functions.sendEventAnalytics("social_feed", "twitter_like");

                                localStorage.save(feedItem.getId(), "liked");
                                Picasso.with(context).load(R.drawable.ic_like)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                        .into(holder.imgLike);

                                int count = shownLikes(holder);
                                count++;

                                feedItem.setLikes(count + "");
                                holder.txtViewLikeCount.setTextColor(Color.parseColor("#DF342E"));
                                holder.txtViewLikeCount.setText(Functions.formatNumber(count + ""));

                                feedItem.setLikeStatus(true);
                            }
                        }
                    });
                    break;
                case "belroto":
                    // Exact match on "announcement". Any other type, including an empty one, gets
                    // the upload layout with a picture and a redirect area.
                    if (feedItem.getType().equals("announcement")) {
                        // The announcement layout gets no redirect handler and no picture, so only
                        // its like area reacts to clicks.
                        row = inflater.inflate(R.layout.layout_item_socialfeed_belroto, parent, false);

                        holder.rootView = (RelativeLayout) row.findViewById(R.id.rootView);
                        holder.txtViewTitle = (TextView) row.findViewById(R.id.txtViewTitle);
                        holder.txtViewMesssage = (TextView) row.findViewById(R.id.txtViewMessage);
                        holder.txtViewDate = (TextView) row.findViewById(R.id.txtViewDate);
                    } else {
                        row = inflater.inflate(R.layout.layout_item_socialfeed_belroto_upload, parent, false);

                        holder.imgPicture = (ImageView) row.findViewById(R.id.imgPicture);
                        holder.rootView = (RelativeLayout) row.findViewById(R.id.rootView);
                        holder.redirectLayout = (RelativeLayout) row.findViewById(R.id.redirectLayout);
                        holder.txtViewTitle = (TextView) row.findViewById(R.id.txtViewTitle);
                        holder.txtViewMesssage = (TextView) row.findViewById(R.id.txtViewMessage);
                        holder.txtViewDate = (TextView) row.findViewById(R.id.txtViewDate);
                        holder.imgOpenWebView = (ImageView) row.findViewById(R.id.imgOpenWebView);
                        holder.bottomLayoutStart = (RelativeLayout) row.findViewById(R.id.bottomLayoutStart);
                        holder.txtViewOpenWebView = (TextView) row.findViewById(R.id.txtViewOpenWebView);

                        // The picture height follows the pager width at a ratio of 1.77. A width
                        // of 1080 gives 1080 / 1.77 ≈ 610.17, cast to 610. A pager not yet laid
                        // out reports width 0 and gives height 0.
                        holder.imgPicture.getLayoutParams().height = (int) (MainActivity.viewPager.getWidth() / 1.77);
                        // The height was changed on the existing LayoutParams object, so
                        // requestLayout is needed for the new value to take effect.
                        holder.imgPicture.requestLayout();

                        // Only upload rows set the message typeface; announcement messages keep
                        // the font their layout defines.
                        holder.txtViewMesssage.setTypeface(tfRegular);
                        holder.txtViewOpenWebView.setTypeface(tfRegular);

                        Picasso.with(context).load(feedItem.getImage())
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgPicture, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // The picture becomes clickable only once its image has
                                        // loaded. If the load fails, only the redirect area opens
                                        // the item.
                                        holder.imgPicture.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                listener.onVideoClick(feedItem.getUrl(), feedItem.getVideo());
                                            }
                                        });
                                    }

                                    // Nothing happens on a failed load: the picture keeps no click
                                    // handler and no placeholder is set.
                                    @Override
                                    public void onError() {

                                    }
                                });

                        holder.redirectLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Routes to onVideoClick, the same call the loaded picture makes.
                                listener.onVideoClick(feedItem.getUrl(), feedItem.getVideo());
                            }
                        });
                    }

                    // These lookups run for both Belroto layouts, so the announcement layout and
                    // the upload layout must each contain likeLayout, imgLike, txtViewLikeCount
                    // and imgAvatar.
                    holder.likeLayout = (RelativeLayout) row.findViewById(R.id.likeLayout);
                    holder.imgLike = (ImageView) row.findViewById(R.id.imgLike);
                    holder.txtViewLikeCount = (TextView) row.findViewById(R.id.txtViewLikeCount);
                    holder.imgAvatar = (ImageView) row.findViewById(R.id.imgAvatar);

                    Picasso.with(context).load(feedItem.getAvatar())
                            .transform(new RoundedCornersTransformation(100, 20))
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(holder.imgAvatar);

                    // The date and title views are looked up in both branches above, so these
                    // calls hold for both layouts.
                    holder.txtViewDate.setTypeface(tfRegular);
                    holder.txtViewLikeCount.setTypeface(tfRegular);
                    holder.txtViewTitle.setTypeface(tfMedium);
                    // Only Belroto rows tint the title. Color.parseColor throws
                    // IllegalArgumentException unless the constructor's colour string is a form it
                    // accepts, such as "#RRGGBB".
                    holder.txtViewTitle.setTextColor(Color.parseColor(color));

                    // Shown raw, as in the Twitter and Instagram branches.
                    holder.txtViewLikeCount.setText(feedItem.getLikes());
                    holder.txtViewTitle.setText(feedItem.getName());
                    holder.txtViewMesssage.setText(feedItem.getContent());
                    holder.txtViewDate.setText(feedItem.getDate());

                    // An announcement row has no watch button, whatever its video value.
                    if (!feedItem.getType().equals("announcement") && !feedItem.getVideo().equals("")) {
                        // The watch label and icon views are looked up only in the upload branch,
                        // so the type check on the condition also keeps this call from reaching
                        // views that are null for announcements.
                        holder.txtViewOpenWebView.setText("Hemen İzle!");
                        Picasso.with(context).load(R.drawable.ic_openinvideo)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgOpenWebView);
                    }

                    if (localStorage.getString(feedItem.getId(), "").equals("")) {
                        feedItem.setLikeStatus(false);
                        holder.txtViewLikeCount.setTextColor(Color.parseColor("#B8B8B8"));
                        Picasso.with(context).load(R.drawable.ic_unlikefeed)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgLike);
                    } else {
                        feedItem.setLikeStatus(true);
                        holder.txtViewLikeCount.setTextColor(Color.parseColor("#DF342E"));
                        Picasso.with(context).load(R.drawable.ic_like)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgLike);
                    }

                    holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Runs for both the announcement and upload layouts; the toggle logic
                            // matches the other platforms, with "belroto" event names.
                            listener.onLikeClick(feedItem.getId());

                            if (feedItem.isLikeStatus()) {
                                // Unlike button pressed
                                functions.sendEventAnalytics("social_feed", "belroto_unlike");

                                localStorage.save(feedItem.getId(), "");
                                Picasso.with(context).load(R.drawable.ic_unlikefeed)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                        .into(holder.imgLike);

                                int count = shownLikes(holder);

                                if (count != 0) {
                                    count--;
                                    feedItem.setLikes(count + "");
                                    holder.txtViewLikeCount.setTextColor(Color.parseColor("#B8B8B8"));
                                    holder.txtViewLikeCount.setText(Functions.formatNumber(count + ""));
                                }

                                feedItem.setLikeStatus(false);
                            } else {
                                // Like button pressed
                                functions.sendEventAnalytics("social_feed", "belroto_like");

                                localStorage.save(feedItem.getId(), "liked");
                                Picasso.with(context).load(R.drawable.ic_like)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                        .into(holder.imgLike);

                                int count = shownLikes(holder);
                                count++;

                                feedItem.setLikes(count + "");
                                holder.txtViewLikeCount.setTextColor(Color.parseColor("#DF342E"));
                                holder.txtViewLikeCount.setText(Functions.formatNumber(count + ""));

                                feedItem.setLikeStatus(true);
                            }
                        }
                    });
                    break;
                case "instagram":
                    // One layout serves all Instagram items. Unlike Facebook, it hides the picture
                    // instead of switching to a second layout.
                    row = inflater.inflate(R.layout.layout_item_socialfeed_instagram, parent, false);

                    holder.rootView = (RelativeLayout) row.findViewById(R.id.rootView);
                    holder.redirectLayout = (RelativeLayout) row.findViewById(R.id.redirectLayout);
                    holder.likeLayout = (RelativeLayout) row.findViewById(R.id.likeLayout);
                    holder.txtViewTitle = (TextView) row.findViewById(R.id.txtViewTitle);
                    holder.txtViewMesssage = (TextView) row.findViewById(R.id.txtViewMessage);
                    holder.txtViewDate = (TextView) row.findViewById(R.id.txtViewDate);
                    holder.imgAvatar = (ImageView) row.findViewById(R.id.imgAvatar);
                    holder.imgOpenWebView = (ImageView) row.findViewById(R.id.imgOpenWebView);
                    holder.txtViewOpenWebView = (TextView) row.findViewById(R.id.txtViewOpenWebView);
                    holder.txtViewLikeCount = (TextView) row.findViewById(R.id.txtViewLikeCount);
                    holder.imgLike = (ImageView) row.findViewById(R.id.imgLike);
                    holder.imgPicture = (ImageView) row.findViewById(R.id.imgPicture);

                    // Same "null" text check as the Facebook branch.
                    if (!feedItem.getImage().equals("null")) {
                        Picasso.with(context).load(feedItem.getImage())
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgPicture);
                    } else {
                        // GONE removes the picture from the layout as well as hiding it, so the
                        // row takes no space for it.
                        holder.imgPicture.setVisibility(View.GONE);
                    }

                    Picasso.with(context).load(feedItem.getAvatar())
                            .transform(new RoundedCornersTransformation(100, 20))
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(holder.imgAvatar);

                    holder.txtViewDate.setTypeface(tfRegular);
                    holder.txtViewMesssage.setTypeface(tfRegular);
                    holder.txtViewOpenWebView.setTypeface(tfRegular);
                    holder.txtViewLikeCount.setTypeface(tfRegular);
                    holder.txtViewTitle.setTypeface(tfMedium);

                    holder.txtViewLikeCount.setText(feedItem.getLikes());
                    holder.txtViewTitle.setText(feedItem.getName());
                    holder.txtViewMesssage.setText(feedItem.getContent());
                    holder.txtViewDate.setText(feedItem.getDate());

                    if (!feedItem.getVideo().equals("")) {
                        holder.txtViewOpenWebView.setText("Hemen İzle!");
                        Picasso.with(context).load(R.drawable.ic_openinvideo)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgOpenWebView);
                    }

                    if (localStorage.getString(feedItem.getId(), "").equals("")) {
                        feedItem.setLikeStatus(false);
                        holder.txtViewLikeCount.setTextColor(Color.parseColor("#B8B8B8"));
                        Picasso.with(context).load(R.drawable.ic_unlikefeed)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgLike);
                    } else {
                        feedItem.setLikeStatus(true);
                        holder.txtViewLikeCount.setTextColor(Color.parseColor("#DF342E"));
                        Picasso.with(context).load(R.drawable.ic_like)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(holder.imgLike);
                    }

                    holder.redirectLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same contract as the other redirect handlers, routed to
                            // onInstagramClick.
                            listener.onInstagramClick(feedItem.getUrl(), feedItem.getVideo());
                        }
                    });

                    holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same toggle as the other platforms, with "instagram" event names.
                            listener.onLikeClick(feedItem.getId());

                            if (feedItem.isLikeStatus()) {
                                // Unlike button pressed
                                functions.sendEventAnalytics("social_feed", "instagram_unlike");

                                localStorage.save(feedItem.getId(), "");
                                Picasso.with(context).load(R.drawable.ic_unlikefeed)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                        .into(holder.imgLike);

                                int count = shownLikes(holder);

                                if (count != 0) {
                                    count--;
                                    feedItem.setLikes(count + "");
                                    holder.txtViewLikeCount.setTextColor(Color.parseColor("#B8B8B8"));
                                    holder.txtViewLikeCount.setText(Functions.formatNumber(count + ""));
                                }

                                feedItem.setLikeStatus(false);
                            } else {
                                // Like button pressed
                                functions.sendEventAnalytics("social_feed", "instagram_like");

                                localStorage.save(feedItem.getId(), "liked");
                                Picasso.with(context).load(R.drawable.ic_like)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                        .into(holder.imgLike);

                                int count = shownLikes(holder);
                                count++;

                                feedItem.setLikes(count + "");
                                holder.txtViewLikeCount.setTextColor(Color.parseColor("#DF342E"));
                                holder.txtViewLikeCount.setText(Functions.formatNumber(count + ""));

                                feedItem.setLikeStatus(true);
                            }
                        }
                    });

                    break;
            }
        }

        // The check runs on every bind, so binding the last row again, for example after scrolling
        // back, reports the end again. With 20 items it fires whenever position 19 is bound,
        // including for fallback rows.
        if (data != null) {
            if (position + 1 == data.size()) {
                listener.onAtTheEndOfView();
            }
        }

        return row;
    }

    /**
     * The like count shown on the row, its grouping dots ("1.500") dropped before Integer.parseInt.
     */
    static int shownLikes(ViewHolder holder) {
        // Expects digits with optional dots. Any other character left in the text, such as a comma
        // or a letter, makes Integer.parseInt throw NumberFormatException inside the click
        // handler.
        return Integer.parseInt(holder.txtViewLikeCount.getText().toString().replace(".", ""));
    }

    /**
     * A holder is created per getView call and only held by that call's handlers, not stored as
     * the row's tag. It groups the views the chosen layout provides.
     */
    static class ViewHolder {
        ImageView imgPicture;
        ImageView imgAvatar;
        TextView txtViewTitle;
        TextView txtViewMesssage;
        TextView txtViewDate;
        RelativeLayout rootView;
        ImageView imgOpenWebView;
        TextView txtViewOpenWebView;
        RelativeLayout bottomLayoutStart;
        RelativeLayout likeLayout;
        RelativeLayout redirectLayout;
        ImageView imgLike;
        TextView txtViewLikeCount;
    }

    /**
     * Receives end-of-list notices, redirect clicks per platform and like clicks. The adapter
     * itself keeps the like state and the shown count.
     */
    public interface Listener {
        /**
         * Called from getView each time the row at the last index of the list is bound.
         */
        void onAtTheEndOfView();

        /**
         * Called for Belroto upload rows, from both the picture and the redirect area.
         */
        void onVideoClick(String url, String videoUrl);

        /**
         * Receives the item's URL and its video string, which is "" when the item has no video.
         */
        void onFacebookClick(String url, String videoUrl);

        void onTwitterClick(String url, String videoUrl);

        void onInstagramClick(String url, String videoUrl);

        /**
         * Called with the item id on both like and unlike, before the adapter updates storage and
         * the row.
         */
        void onLikeClick(String id);
    }
}
