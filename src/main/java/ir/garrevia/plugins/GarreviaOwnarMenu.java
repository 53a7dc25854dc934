/*
 * Builds a full-screen dimmed overlay holding a scrollable two-column grid of cards from a JSON
 * array, one card per entry whose moduletype is map, call, url, shop, vid, pic or sms. open first
 * counts the supported entries to learn whether the last row holds a single card. It then places
 * each card by absolute coordinates, fills it with a remote picture or a bundled icon and a title,
 * and tags it with the data its tap needs. The shared tap listener reads that tag back and starts
 * the matching system activity. close detaches the overlay that open stored in a field.
 */
package ir.garrevia.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GarreviaOwnarMenu {

    /**
     * Outermost view that open adds to the root view; close removes it, and the field still refers
     * to it afterwards.
     */
    public AbsoluteLayout overlay;
    public ScrollView menuBox;
    public AbsoluteLayout parentBaseLayout;
    public AbsoluteLayout baseLayout;
    public Activity act;
    /**
     * Drawable id for card backgrounds, looked up by name in open; getIdentifier yields 0 when no
     * drawable has that name.
     */
    int resCardBorder = 0;
    int cardsHeight = 350;

    /**
     * Detaches the overlay from rootView, which should be the view passed to open; before any open
     * the field is null and nothing happens.
     */
    public void close(final AbsoluteLayout rootView) {
        if (overlay!=null) {
            rootView.removeView(overlay);
        }
    }

    /**
     * Each call builds a new overlay and replaces the field, so close removes only the most recent
     * one. Each element of data should be an object with a string moduletype and an object
     * content.
     */
    public void open(JSONArray data, AbsoluteLayout rootView, Activity activity) {

        this.act = activity;
        // ScreenController supplies the screen size and the scaling used for every position below,
        // so it is initialised with this activity before any layout work.
        ScreenController.init(this.act);
        // The typeface is loaded once here and shared by every card title.
        Typeface BYekan = Typeface.createFromAsset(this.act.getAssets(),  "www/font/BYekan.ttf");

        overlay = new AbsoluteLayout(this.act);
        // Black with alpha 0x70 dims the screen behind the menu.
        overlay.setBackgroundColor(Color.parseColor("#70000000"));
        rootView.addView(overlay);
        // Layout params exist only after addView, so sizes are assigned after adding the view; the
        // overlay covers the whole screen.
        overlay.getLayoutParams().width=ScreenController.screenWidth;
        overlay.getLayoutParams().height=ScreenController.screenHeight;
        overlay.setX(0);
        overlay.setY(0);
        // Registering even an empty listener makes the overlay clickable, so taps outside the
        // cards land on it instead of reaching views underneath. It does not close the menu.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        menuBox = new ScrollView(this.act);
        menuBox.setBackgroundColor(Color.TRANSPARENT);
        overlay.addView(menuBox);
        // The scroll box shrinks by getHeightInRelation(80) and is offset by
        // getHeightInRelation(40), which leaves an equal margin on each side when that scaling is
        // proportional.
        menuBox.getLayoutParams().width=(int)(ScreenController.screenWidth-ScreenController.getHeightInRelation(80));
        menuBox.getLayoutParams().height=(int)(ScreenController.screenHeight-ScreenController.getHeightInRelation(80));
        menuBox.setX(ScreenController.getHeightInRelation(40));
        menuBox.setY(ScreenController.getHeightInRelation(40));

        // parentBaseLayout is the single child a ScrollView takes, and baseLayout holds the cards.
        // Both get their heights only at the end of open, once the number of rows is known.
        parentBaseLayout = new AbsoluteLayout(this.act);
        parentBaseLayout.setBackgroundColor(Color.TRANSPARENT);
        menuBox.addView(parentBaseLayout);
        parentBaseLayout.getLayoutParams().width=menuBox.getLayoutParams().width;
        parentBaseLayout.setX(0);
        parentBaseLayout.setY(0);

        baseLayout = new AbsoluteLayout(this.act);
        baseLayout.setBackgroundColor(Color.TRANSPARENT);
        parentBaseLayout.addView(baseLayout);
        baseLayout.getLayoutParams().width=parentBaseLayout.getLayoutParams().width;
        baseLayout.setX(0);
        baseLayout.setY(0);

        // Layout state for the card loop. colCounter is the 1-based column of the next card.
        // lastCardsY is the summed height of completed rows. bottomPadding is the unscaled gap
        // value for the current row and grows by 15 per row.
        int colCounter = 1;
        float lastCardsY = 0;
        int bottomPadding = 50;
        int eachRow = 2;
        boolean odd = false;

        int count = data.length();
        if (count%2 != 0){
            odd = true;
        }

        // Drawables are resolved by name at run time; a name missing from the package yields 0.
        resCardBorder = this.act.getResources().getIdentifier("ownar_cards_border","drawable", this.act.getPackageName());
        int resSms = this.act.getResources().getIdentifier("ownar_sms","drawable", this.act.getPackageName());
        int resCall = this.act.getResources().getIdentifier("ownar_call","drawable", this.act.getPackageName());
        int resWeb = this.act.getResources().getIdentifier("ownar_web","drawable", this.act.getPackageName());
        int resShop = this.act.getResources().getIdentifier("ownar_shop","drawable", this.act.getPackageName());
        int resPic = this.act.getResources().getIdentifier("ownar_pic","drawable", this.act.getPackageName());
        int resVid = this.act.getResources().getIdentifier("ownar_vid","drawable", this.act.getPackageName());
        int resMap = this.act.getResources().getIdentifier("ownar_map","drawable", this.act.getPackageName());

        // Only these moduletype values produce a card. Other entries are skipped in both loops and
        // do not take a column.
        String[] support = {"map", "call", "url", "shop", "vid", "pic", "sms"};
        // count only supported modules to know whether the last row is half filled
        int realCount = 0;
        // An element that is not an object or lacks moduletype throws JSONException. It is logged
        // and left out of the count, as it is in the layout loop.
        for (int i = 0; i<count; i++) {
            try {
                JSONObject row = data.getJSONObject(i);

                String moduletype = row.getString("moduletype");
                if (Arrays.asList(support).contains(moduletype)) {
                    realCount++;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // odd means the last row holds one card, which the final height must add, because
        // lastCardsY grows only when a row's second card is placed. Example: 5 supported entries
        // give rows of 2, 2 and 1, and 5%2 is 1.
        if (realCount%2 != 0){
            odd = true;
        } else {
            odd = false;
        }
        // Stays 0 for an even count; otherwise it ends as one card height.
        int lastCardYOdd = 0;
        for (int i = 0; i<count; i++) {
            try {
                JSONObject row = data.getJSONObject(i);

                String moduletype = row.getString("moduletype");
                if (Arrays.asList(support).contains(moduletype)) {
                // getJSONObject throws when content is missing or not an object. The outer catch
                // then skips the entry without using a column.
                JSONObject content = row.getJSONObject("content");
                if (content!=null) {
                    String cardTitle = "";
                    if(content.has("title")) {
                        cardTitle = content.getString("title");
                    }

                    // A non-empty cardImage switches the card to the photo layout below: the
                    // remote image is cropped across the full width instead of showing the centred
                    // bundled icon.
                    String cardImage = "";
                    if(content.has("pictureurl")) {
                        cardImage = "http://static.service.example/"+content.getString("pictureurl");
                    }

                    // Starts a new row after two cards. Raising bottomPadding by 15 per row places
                    // each row a further scaled gap lower than the one above.
                    if (colCounter > eachRow) {
                        colCounter = 1;
                        bottomPadding += 15;
                    }

                    AbsoluteLayout card = new AbsoluteLayout(this.act);
                    card.setBackgroundResource(resCardBorder);
                    baseLayout.addView(card);
                    // Two equal square cards share the width with three gaps of
                    // getHeightInRelation(15). Taking that value as 15 and a width of 1000, each
                    // card is (1000-45)/2 = 477 wide.
                    card.getLayoutParams().width = (int) ((baseLayout.getLayoutParams().width - 3 * ScreenController.getHeightInRelation(15)) / eachRow);
                    card.getLayoutParams().height = card.getLayoutParams().width;
                    // Columns run right to left. With the numbers above, column 1 sits at x =
                    // 1000-477-15 = 508 and column 2 at x = 1000-954-30 = 16.
                    card.setX(baseLayout.getLayoutParams().width - (card.getLayoutParams().width * colCounter) - ScreenController.getHeightInRelation(colCounter * 15));
                    // Row y is the scaled bottomPadding plus the heights of all full rows above
                    // it. For the third row that is getHeightInRelation(80) plus two card heights.
                    card.setY(ScreenController.getHeightInRelation(bottomPadding) + lastCardsY);


                    // Each branch picks the drawable for its type. When a picture is given, Glide
                    // loads cardImage and shows that drawable as the placeholder. The branch then
                    // tags the card with the JSON the tap handler reads.
                    ImageView thumbnail = new ImageView(act);
                    if (moduletype.equals("sms")) {
                        if (!cardImage.equals("")) {
                            Glide.with(this.act).load(cardImage).placeholder(resSms).into(thumbnail);
                        } else {
                            thumbnail.setImageResource(resSms);
                        }
                        // If smstext or mobile is absent, get throws and info keeps only the keys
                        // set before the failure. Tapping such a card then fails at getString and
                        // does nothing.
                        JSONObject info = new JSONObject();
                        try {
                            info.put("type", "sms");
                            info.put("body", content.get("smstext"));
                            info.put("number", content.get("mobile"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        card.setTag(info);

                    } else if (moduletype.equals("call")) {
                        if (!cardImage.equals("")) {
                            Glide.with(this.act).load(cardImage).placeholder(resCall).into(thumbnail);
                        } else {
                            thumbnail.setImageResource(resCall);
                        }
                        JSONObject info = new JSONObject();
                        try {
                            info.put("type", "call");
                            info.put("number", content.get("phone"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        card.setTag(info);
                    } else if (moduletype.equals("url")) {
                        if (!cardImage.equals("")) {
                            Glide.with(this.act).load(cardImage).placeholder(resWeb).into(thumbnail);
                        } else {
                            thumbnail.setImageResource(resWeb);
                        }
                        JSONObject info = new JSONObject();
                        try {
                            info.put("type", "web");
                            info.put("url", content.get("url"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        card.setTag(info);
                    } else if (moduletype.equals("shop")) {
                        if (!cardImage.equals("")) {
                            Glide.with(this.act).load(cardImage).placeholder(resShop).into(thumbnail);
                        } else {
                            thumbnail.setImageResource(resShop);
                        }
                        JSONObject info = new JSONObject();
                        try {
                            info.put("type", "shop");
                            info.put("url", content.get("url"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        card.setTag(info);
                    } else if (moduletype.equals("pic")) {
                        if (!cardImage.equals("")) {
                            Glide.with(this.act).load(cardImage).placeholder(resPic).into(thumbnail);
                        } else {
                            thumbnail.setImageResource(resPic);
                        }
                        JSONObject info = new JSONObject();
                        try {
                            info.put("type", "pic");
                            // The tap opens the same hosted picture the thumbnail loads. If
                            // pictureurl is absent, get throws and the tag lacks pic.
                            info.put("pic", "http://static.service.example/"+content.get("pictureurl"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        card.setTag(info);
                    } else if (moduletype.equals("map")) {
                        if (!cardImage.equals("")) {
                            Glide.with(this.act).load(cardImage).placeholder(resMap).into(thumbnail);
                        } else {
                            thumbnail.setImageResource(resMap);
                        }

                        JSONObject info = new JSONObject();
                        try {
                            info.put("type", "map");
                            info.put("latitude", content.get("latitude"));
                            info.put("longitude", content.get("longitude"));
                            info.put("title", cardTitle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        card.setTag(info);
                    } else if (moduletype.equals("vid")) {
                        if (!cardImage.equals("")) {
                            Glide.with(this.act).load(cardImage).placeholder(resVid).into(thumbnail);
                        } else {
                            thumbnail.setImageResource(resVid);
                        }
                        JSONObject info = new JSONObject();
                        try {
                            info.put("type", "vid");
                            // videourl gets the same host prefix as pictures, while the thumbnail
                            // still comes from pictureurl.
                            info.put("video", "http://static.service.example/"+content.get("videourl"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        card.setTag(info);
                    } else {
                        if (!cardImage.equals("")) {
                            Glide.with(this.act).load(cardImage).placeholder(resSms).into(thumbnail);
                        } else {
                            thumbnail.setImageResource(resSms);
                        }

                        JSONObject info = new JSONObject();
                        try {
                            info.put("type", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        card.setTag(info);
                    }
                    // Photos are cropped to fill their box; icons are scaled to fit whole.
                    if (!cardImage.equals("")) {
                        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    card.addView(thumbnail);

                    // A photo spans the card width and half its height less
                    // getHeightInRelation(30). For an icon on a 400-wide card, taking the scaling
                    // as identity: width = 200-30 = 170 and x = 200-100+15 = 115. That equals
                    // (400-170)/2, so the icon is centred.
                    if (!cardImage.equals("")) {
                        thumbnail.getLayoutParams().width = card.getLayoutParams().width;
                        thumbnail.getLayoutParams().height = (card.getLayoutParams().height / 2) - (int) ScreenController.getHeightInRelation(30);
                        thumbnail.setX(0);
                        thumbnail.setY(0);
                    } else {
                        thumbnail.getLayoutParams().width = (card.getLayoutParams().width / 2) - (int) ScreenController.getHeightInRelation(30);
                        thumbnail.getLayoutParams().height = (card.getLayoutParams().height / 2) - (int) ScreenController.getHeightInRelation(30);
                        thumbnail.setX((card.getLayoutParams().width / 2) - (card.getLayoutParams().width / 4) + ScreenController.getHeightInRelation(15));
                        thumbnail.setY(0);
                    }

                    // Single-line title, cut with an ellipsis and placed getHeightInRelation(30)
                    // below the thumbnail in either layout. The size is given in pixels so it
                    // follows the same scaling as the layout.
                    TextView title = new TextView(act);
                    title.setText(cardTitle);
                    title.setTextColor(Color.parseColor("#8f9297"));
                    title.setTypeface(BYekan);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenController.getHeightInRelation(36));
                    title.setSingleLine(true);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    title.setGravity(Gravity.CENTER);
                    card.addView(title);
                    title.measure(0,0);
                    title.getLayoutParams().width = card.getLayoutParams().width - (int) ScreenController.getHeightInRelation(30);
                    title.setX(ScreenController.getHeightInRelation(10));
                    title.setY(thumbnail.getLayoutParams().height + ScreenController.getHeightInRelation(30));


                    card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("PIA", v.getTag().toString());

                            try {
                                // The tag is the JSONObject set when the card was built. It is
                                // reparsed from its string form, and type selects one of the
                                // intents below. A JSONException from a missing key, or an
                                // ActivityNotFoundException when no app handles the intent, is
                                // only logged.
                                JSONObject json = new JSONObject(v.getTag().toString());
                                String type = json.getString("type");
                                if (type.equalsIgnoreCase("sms")) {
                                    String body = json.getString("body");
                                    String number = json.getString("number");
                                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                    // The SMS composer is chosen by MIME type, and the recipient
                                    // and text travel as the address and sms_body extras.
                                    smsIntent.setType("vnd.android-dir/mms-sms");
                                    smsIntent.putExtra("address", number);
                                    smsIntent.putExtra("sms_body", body);
                                    act.startActivity(smsIntent);
                                }

                                if (type.equalsIgnoreCase("call")) {

                                    String number = json.getString("number");
                                    // ACTION_DIAL opens the dialer with the number filled in; the
                                    // user still has to place the call.
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                    callIntent.setData(Uri.parse("tel:" + number));
                                    act.startActivity(callIntent);
                                }

                                if (type.equalsIgnoreCase("web")) {

                                    String url = json.getString("url");

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    act.startActivity(browserIntent);
                                }

                                if (type.equalsIgnoreCase("shop")) {

                                    String url = json.getString("url");
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    act.startActivity(browserIntent);
                                }
                                if (type.equalsIgnoreCase("map")) {

                                    String latitude = json.getString("latitude");
                                    String longitude = json.getString("longitude");
                                    String title = json.getString("title");
                                    // Builds a maps web URL with a loc: query of the coordinates
                                    // followed by the title in parentheses. Whatever app handles
                                    // that URL opens it.
                                    String geoUri = "http://maps.google.com/maps?q=loc:" + latitude + "," + longitude + " (" + title + ")";
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                                    act.startActivity(mapIntent);

                                }

                                if (type.equalsIgnoreCase("pic")) {
                                    String pic = json.getString("pic");

                                    Uri photoUri = Uri.parse(pic);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    // Pictures and videos are handed over by MIME type, so any
                                    // installed image or video viewer can take them.
                                    intent.setDataAndType(photoUri, "image/*");
                                    act.startActivity(intent);

                                }

                                if (type.equalsIgnoreCase("vid")) {

                                    String vid = json.getString("video");

                                    Uri videoUri = Uri.parse(vid);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(videoUri, "video/*");
                                    act.startActivity(intent);


                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }


                        }
                    });
                    // lastCardsY grows once per full row, when its second card is placed. A
                    // trailing single card is added after the loop through lastCardYOdd.
                    if (colCounter == eachRow) {
                        lastCardsY += card.getLayoutParams().height;
                    }
                    // All cards in one call share the same height, so this leaves one card height
                    // whenever the supported count is odd.
                    if (odd) {
                        lastCardYOdd = card.getLayoutParams().height;
                    }
                    colCounter++;
                }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    lastCardsY+=lastCardYOdd;
    // Content height is the full rows, plus the trailing half row, plus getHeightInRelation(150)
    // of extra room. parentBaseLayout copies it so the ScrollView can scroll the whole grid.
    baseLayout.getLayoutParams().height = (int) (ScreenController.getHeightInRelation(150) + lastCardsY);
    parentBaseLayout.getLayoutParams().height = baseLayout.getLayoutParams().height;
     }




}
