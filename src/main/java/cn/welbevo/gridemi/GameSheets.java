/*
 * Builds the game's modal interface in code: bottom sheets for choosing difficulty, settings, the
 * about page and solve history, plus a centered confirm dialog and two anchored popup menus. Small
 * builders such as text, item, group and addItem put rows together inside rounded cards. Each
 * sheet screen is a Sheet, a full-window Dialog whose body column is cleared and refilled to
 * switch pages. Choices leave either through IntConsumer callbacks or by writing SharedPreferences
 * and host fields; the settings and history sheets call host.render when dismissed. History
 * fetches records from host.store thirty at a time as its scroll view nears the bottom.
 */
package cn.welbevo.gridemi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Holds the activity and a palette fixed at construction, so an instance keeps its colors after a
 * later day/night switch until a new one is made.
 */
final class GameSheets {
    private final MainActivity host;
    /**
     * Six colors resolved once in the constructor from the night-mode bit and read by every widget
     * builder below.
     */
    private final int blue, label, secondary, background, separator, cardColor;
    /**
     * Night mode is detected by masking uiMode and comparing with UI_MODE_NIGHT_YES, so an
     * undefined mode falls to the light palette.
     */
    GameSheets(MainActivity activity) { host = activity; boolean dark=(activity.getResources().getConfiguration().uiMode&android.content.res.Configuration.UI_MODE_NIGHT_MASK)==android.content.res.Configuration.UI_MODE_NIGHT_YES; blue = dark?0xFF0A84FF:0xFF007AFF; label=dark?0xFFFFFFFF:0xFF1C1C1E; secondary=dark?0xFFAEAEB2:0xFF8E8E93; background=dark?0xFF1C1C1E:0xFFF2F2F7; separator=dark?0xFF48484A:0xFFE4E4E8; cardColor=dark?0xFF2C2C2E:0xFFFFFFFF; }
    int dp(float v) { return host.dp(v); }
    /**
     * Forces vertical centering; callers that need horizontal centering override the gravity after
     * this returns.
     */
    TextView text(String v,int s,int c){TextView t=host.text(v,s);t.setTextColor(c);t.setGravity(Gravity.CENTER_VERTICAL);return t;}
    LinearLayout column(){return host.col();} LinearLayout horizontal(){return host.row();}
    /**
     * A zero-width child with weight 1 absorbs the spare width, pushing the views added after it
     * to the far end of a horizontal row.
     */
    void weightSpace(LinearLayout p){p.addView(new View(host),new LinearLayout.LayoutParams(0,1,1));}
    View line(){View v=new View(host);v.setBackgroundColor(separator);return v;}
    /**
     * Clipping to the rounded outline keeps dividers and row backgrounds from painting past the
     * card's corners.
     */
    LinearLayout group(){LinearLayout s=column();s.setBackground(host.rounded(cardColor,11));s.setClipToOutline(true);return s;}
    void sectionTitle(LinearLayout p,String t){TextView tv=text(t,13,secondary);tv.setPadding(dp(16),dp(22),dp(16),dp(7));p.addView(tv);}
    TextView action(String t,int c,Runnable r){TextView v=text(t,17,c);v.setGravity(Gravity.CENTER);v.setMinHeight(dp(54));v.setOnClickListener(x->r.run());return v;}
    /**
     * Puts the accessory text in the same TextView after five spaces; a null accessory leaves only
     * the title.
     */
    TextView row(String t,String a,Runnable r){TextView v=text(t+(a==null?"":"     "+a),17,label);v.setPadding(dp(16),0,dp(16),0);v.setMinHeight(dp(45));v.setOnClickListener(x->r.run());return v;}
    /**
     * The title takes the remaining width through weight 1, and the accessory is capped at 170dp
     * and right-aligned. The row is made clickable and focusable only when a Runnable is given, so
     * picker can attach its own listener afterwards.
     */
    LinearLayout item(String t,String a,Runnable r){LinearLayout row=horizontal();row.setPadding(dp(16),0,dp(16),0);row.setMinimumHeight(dp(45));TextView title=text(t,17,label);row.addView(title,new LinearLayout.LayoutParams(0,-2,1));if(a!=null){TextView action=text(a,17,secondary);action.setPadding(dp(12),0,0,0);action.setMaxWidth(dp(170));action.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);row.addView(action,new LinearLayout.LayoutParams(-2,-2));}if(r!=null){row.setOnClickListener(x->r.run());row.setFocusable(true);}return row;}
    /**
     * dp(0.5f) can round to 0 on low-density screens, so Math.max keeps the line at least one
     * pixel tall; the 16dp left inset lines it up with the row text.
     */
    void divider(LinearLayout p){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,Math.max(1,dp(0.5f)));lp.leftMargin=dp(16);p.addView(line(),lp);}
    /**
     * Checks the child count first, so dividers appear only between items and never above the
     * first.
     */
    void addItem(LinearLayout p,View item){if(p.getChildCount()>0)divider(p);p.addView(item,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * The current difficulty's check mark is found as the row's last child because item adds the
     * accessory after the title. Tapping dismisses the sheet before host.choose receives the
     * index.
     */
    void difficulty(){Sheet s=new Sheet("选择难度",true);s.frame.setBackground(host.rounded(background,24));LinearLayout card=group();card.setBackground(host.rounded(cardColor,20));LinearLayout.LayoutParams cardLayout=new LinearLayout.LayoutParams(-1,-2);cardLayout.topMargin=dp(16);s.body.addView(card,cardLayout);for(int i=0;i<Puzzle.NAMES.length;i++){String value=host.tr(Puzzle.NAMES[i]);int ii=i;LinearLayout line=item(value,i==host.difficulty?"✓":null,()->{s.dismiss();host.choose(ii);});TextView titleView=(TextView)line.getChildAt(0);titleView.setTextColor(blue);if(i==host.difficulty)((TextView)line.getChildAt(line.getChildCount()-1)).setTextColor(blue);addItem(card,line);}s.open();}

    /**
     * The full-screen transparent root dismisses on an outside tap without calling result, while
     * the card's empty listener keeps taps inside it from reaching the root. Card width is
     * min(240dp, screen width minus 48dp): a 360dp screen gives 240dp and a 280dp screen gives
     * 232dp. Only the button whose index equals destructive is red, so an out-of-range value such
     * as -1 leaves all buttons blue. The window is sized to match its parent once show() has run.
     */
    void confirm(String title, String[] labels, int destructive, IntConsumer result) { Dialog d=new Dialog(host); d.requestWindowFeature(Window.FEATURE_NO_TITLE); FrameLayout root=new FrameLayout(host); root.setOnClickListener(v->d.dismiss()); LinearLayout card=column(); card.setPadding(dp(15),dp(14),dp(15),dp(14)); card.setGravity(Gravity.CENTER_HORIZONTAL); card.setBackground(host.rounded(cardColor,26)); card.setElevation(dp(16)); card.setOnClickListener(v->{}); FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Math.min(dp(240),host.getResources().getDisplayMetrics().widthPixels-dp(48)),-2,Gravity.CENTER); root.addView(card,lp); if(title!=null&&!title.isEmpty()){TextView tv=text(title,15,label);tv.setGravity(Gravity.CENTER);tv.setPadding(0,dp(7),0,dp(13));card.addView(tv,new LinearLayout.LayoutParams(-1,-2));} for(int i=0;i<labels.length;i++){int ii=i;TextView b=action(labels[i],i==destructive?0xFFFF3B30:blue,()->{d.dismiss();result.accept(ii);});b.setMinHeight(dp(44));b.setBackground(host.rounded(separator,24));LinearLayout.LayoutParams blp=new LinearLayout.LayoutParams(-1,dp(44));if(i>0)blp.topMargin=dp(7);card.addView(b,blp);} d.setContentView(root); Window w=d.getWindow(); if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);} d.show(); if(w!=null)w.setLayout(-1,-1);}
    /**
     * Height is the smallest of values×42+12 dp, 380dp and 65% of screen height; eleven entries
     * ask for 474dp and are cut to 380dp on a tall screen. The x offset min(0, anchor width −
     * 230dp) lines up the popup's right edge with a narrower anchor's right edge. A y offset of
     * minus the anchor height puts the popup over the row. The result is posted to the anchor, so
     * it runs after dismissal rather than during the click.
     */
    void popup(View anchor, String[] values, int selected, IntConsumer result) { LinearLayout list=column(); list.setPadding(dp(6),dp(6),dp(6),dp(6)); list.setBackground(host.rounded(cardColor,24)); android.widget.ScrollView scroll=new android.widget.ScrollView(host); scroll.setFillViewport(false); scroll.addView(list); int height=Math.min(dp(values.length*42+12),Math.min(dp(380),(int)(host.getResources().getDisplayMetrics().heightPixels*.65f))); PopupWindow p=new PopupWindow(scroll,dp(230),height,true); p.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); p.setOutsideTouchable(true); p.setElevation(dp(12)); for(int i=0;i<values.length;i++){int ii=i;TextView t=text((i==selected?"✓   ":"      ")+host.tr(values[i]),16,label);t.setPadding(dp(10),0,dp(10),0);t.setMinHeight(dp(42));t.setOnClickListener(v->{p.dismiss();anchor.post(()->result.accept(ii));});list.addView(t);} p.showAsDropDown(anchor,Math.min(0,anchor.getWidth()-dp(230)),-anchor.getHeight()); }
    /**
     * Passes a null Runnable to item so the row is not yet clickable, then attaches a listener
     * that opens the popup anchored to this row.
     */
    LinearLayout picker(String title,String value,String[] values,int selected,IntConsumer result){LinearLayout row=item(title,host.tr(value)+"  ⌃",null);row.setOnClickListener(v->popup(row,values,selected,result));row.setFocusable(true);return row;}
    /**
     * The first entry is disabled and faded to 35% alpha unless revisit is true. Each icon is
     * picked by comparing the untranslated label with fixed strings; an unmatched label gets the
     * final fallback symbol. The menu sits 26dp from the right edge and 16dp below the top system
     * inset when insets are available.
     */
    void more(View anchor, String[] values, boolean revisit, IntConsumer result) { LinearLayout list=column(); list.setPadding(dp(8),dp(7),dp(8),dp(7)); list.setBackground(host.rounded(cardColor,24)); PopupWindow p=new PopupWindow(list,dp(240),-2,true); p.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); p.setOutsideTouchable(true); p.setElevation(dp(14)); for(int i=0;i<values.length;i++){int ii=i;String symbol=values[i].equals("重新开始本题")?"↶":values[i].equals("跳过本题")?"▷":values[i].equals("设置")?"⚙":values[i].contains("VIP")?"☆":"↩";TextView t=text(symbol+"    "+host.tr(values[i]),16,label);t.setPadding(dp(14),0,dp(12),0);t.setMinHeight(dp(42));boolean enabled=i!=0||revisit;t.setEnabled(enabled);t.setAlpha(enabled?1f:.35f);t.setOnClickListener(v->{p.dismiss();result.accept(ii);});list.addView(t);} int top=dp(16);/* Offset the menu below the top system inset. */ if(host.root.getRootWindowInsets()!=null)top+=host.root.getRootWindowInsets().getSystemWindowInsetTop(); p.showAtLocation(host.root,Gravity.TOP|Gravity.RIGHT,dp(26),top); }
    /**
     * Rendering the host on dismissal lets preferences changed inside the sheet take effect.
     */
    void settings(){final Sheet s=new Sheet("设置",false);showSettings(s);s.setOnDismissListener(d->host.render());s.open();}
    /**
     * A missing key reads as true. Each change is written at once with apply(), and a tap anywhere
     * on the row is forwarded to the switch.
     */
    void toggle(LinearLayout p,String title,String key){LinearLayout row=item(title,null,null);Switch sw=new IOSSwitch(host);sw.setChecked(host.prefs.getBoolean(key,true));sw.setButtonTintList(null);sw.setThumbTintList(new ColorStateList(new int[][]{new int[0]},new int[]{Color.WHITE}));sw.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{0xFF34C759,0xFFBDBDC2}));sw.setOnCheckedChangeListener((b,c)->host.prefs.edit().putBoolean(key,c).apply());sw.setContentDescription(host.tr(title));row.addView(sw);row.setOnClickListener(v->sw.performClick());addItem(p,row);}
    /**
     * Rebuilds the whole body on each call, and every picker calls it again after saving so the
     * row shows the new value. An unknown stored language code falls back to index 0. The close
     * text is reset because the about page swaps out the bar's first child. The ad section appears
     * only when a coordinator exists and reports ads enabled. Turning the ad switch on asks the
     * host for consent and unchecks it when consent is refused; that uncheck re-enters the
     * listener's false branch and calls setAllowed(false).
     */
    void showSettings(Sheet s){s.title.setText(host.tr("设置"));if(s.bar.getChildAt(0) instanceof TextView)((TextView)s.bar.getChildAt(0)).setText(host.tr("关闭"));s.body.removeAllViews();sectionTitle(s.body,"语言");LinearLayout language=group();s.body.addView(language);String[] languages={"system","zh-Hans","zh-Hant","en","ja","ko","fr","de","es","pt","it"},languageLabels={host.tr("跟随系统"),"简体中文","繁體中文","English","日本語","한국어","Français","Deutsch","Español","Português","Italiano"};int currentLanguage=java.util.Arrays.asList(languages).indexOf(host.prefs.getString("appLanguage","system"));if(currentLanguage<0)currentLanguage=0;addItem(language,picker("语言",languageLabels[currentLanguage],languageLabels,currentLanguage,i->{host.prefs.edit().putString("appLanguage",languages[i]).apply();showSettings(s);}));sectionTitle(s.body,"声音与反馈");LinearLayout audio=group();s.body.addView(audio);toggle(audio,"游戏音效","soundEnabled");toggle(audio,"触觉反馈","hapticsEnabled");toggle(audio,"动画效果","animationsEnabled");sectionTitle(s.body,"操作与显示");LinearLayout selection=group();s.body.addView(selection);addItem(selection,picker("矩形选择方式",host.prefs.getBoolean("corners",false)?"双角点选":"拖动框选",new String[]{"拖动框选","双角点选"},host.prefs.getBoolean("corners",false)?1:0,i->{host.prefs.edit().putBoolean("corners",i==1).apply();showSettings(s);}));toggle(selection,"格子边线","grid");String[]themes={"晨雾薄荷","晴空奶蓝","樱雾奶白"};addItem(selection,picker("外观主题",themes[host.prefs.getInt("theme",0)],themes,host.prefs.getInt("theme",0),i->{host.prefs.edit().putInt("theme",i).apply();showSettings(s);}));if(host.adsCoordinator!=null&&host.adsCoordinator.adsEnabled()){sectionTitle(s.body,"广告与隐私");LinearLayout adsGroup=group();s.body.addView(adsGroup);LinearLayout ads=item("允许展示广告",null,null);IOSSwitch adSwitch=new IOSSwitch(host);adSwitch.setContentDescription(host.tr("允许展示广告"));adSwitch.setChecked(host.adsCoordinator.isAllowed());adSwitch.setOnCheckedChangeListener((button,checked)->{if(checked)host.requestAdvertisingConsent(allowed->{if(!allowed)adSwitch.setChecked(false);});else host.adsCoordinator.setAllowed(false);});ads.addView(adSwitch);ads.setOnClickListener(v->adSwitch.performClick());addItem(adsGroup,ads);if(host.adsCoordinator.privacyOptionsRequired())addItem(adsGroup,item("广告隐私选项",null,()->host.adsCoordinator.privacyOptions()));}
        // Restarting the tutorial dismisses the sheet, sets the flag, gives a fresh region list
        // and step 0, and clears transient state before rendering.
        sectionTitle(s.body,"其他");LinearLayout other=group();s.body.addView(other);LinearLayout tutorial=item("重新查看新手教学",null,()->{s.dismiss();host.tutorial=true;host.tutorialRegions=new ArrayList<>();host.step=0;host.clearTransient();host.render();});((TextView)tutorial.getChildAt(0)).setTextColor(blue);addItem(other,tutorial);addItem(other,item("关于游戏","›",()->showAbout(s)));}
    /**
     * Reuses the same sheet: the bar's first slot, the close button, is swapped for a back link.
     * Going back puts a new close button in that slot and rebuilds settings, which relabels it.
     */
    void showAbout(Sheet s){s.title.setText(host.tr("关于游戏"));s.body.removeAllViews();LinearLayout g=group();LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(24);s.body.addView(g,lp);for(String v:new String[]{"方格有数 · Gridemi",host.fmt("版本 {0}",BuildConfig.VERSION_NAME),"一款离线数方逻辑益智游戏。"})addItem(g,item(v,null,null));addItem(g,item("隐私政策","›",this::openPrivacyPolicy));TextView back=text("‹ "+host.tr("设置"),17,blue);back.setOnClickListener(v->{s.bar.removeViewAt(0);TextView close=text("关闭",16,label);close.setGravity(Gravity.CENTER);close.setBackground(host.rounded(cardColor,24));close.setOnClickListener(x->s.dismiss());s.bar.addView(close,0,new LinearLayout.LayoutParams(dp(72),dp(52)));showSettings(s);});s.bar.removeViewAt(0);s.bar.addView(back,0,new LinearLayout.LayoutParams(dp(72),dp(52)));}
    /**
     * Simplified Chinese uses no path prefix, Traditional Chinese has its own, and every other
     * language gets the English path. When no activity handles the VIEW intent, the address is
     * shown in an alert.
     */
    void openPrivacyPolicy(){String language=host.appText.language(),prefix="zh-Hans".equals(language)?"":"zh-Hant".equals(language)?"zh-Hant/":"en/";String url="https://studio.example/"+prefix+"products/gridemi/privacy/android/";try{host.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(ActivityNotFoundException ignored){new AlertDialog.Builder(host).setTitle(host.tr("隐私政策")).setMessage(url).setPositiveButton(host.tr("关闭"),null).show();}}
    /**
     * Each call builds a new HistoryPage, so the filters start at all difficulties and all
     * statuses.
     */
    void history(){new HistoryPage().sheet.open();}
    /**
     * A translucent scrim dismisses on tap, while the frame swallows its own clicks. The frame is
     * 52% of screen height when compact and 89% otherwise, aligned to the bottom, and compact
     * sheets get 8dp margins. The grabber compares only the down and up Y positions: a drop of
     * more than 60dp dismisses, and a compact sheet dragged up more than 60dp grows to 89%. A 60dp
     * empty view mirrors the close button so the title stays centered. The body is the only child
     * of a weighted ScrollView, which HistoryPage reaches through getParent.
     */
    final class Sheet extends Dialog{final FrameLayout container;final LinearLayout frame,bar,body;final TextView title;Sheet(String label,boolean compact){super(host);requestWindowFeature(Window.FEATURE_NO_TITLE);container=new FrameLayout(host);container.setBackgroundColor(0x52000000);container.setOnClickListener(v->dismiss());frame=column();frame.setBackground(host.rounded(background,16));frame.setClipToOutline(true);frame.setOnClickListener(v->{});FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-1,(int)(host.getResources().getDisplayMetrics().heightPixels*(compact?.52:.89)),Gravity.BOTTOM);if(compact)lp.setMargins(dp(8),0,dp(8),dp(8));container.addView(frame,lp);FrameLayout grabber=new FrameLayout(host);TextView handle=text("",12,secondary);handle.setBackground(host.rounded(0xFFC5C5CA,5));FrameLayout.LayoutParams handleLayout=new FrameLayout.LayoutParams(dp(36),dp(5),Gravity.TOP|Gravity.CENTER_HORIZONTAL);handleLayout.topMargin=dp(8);grabber.addView(handle,handleLayout);frame.addView(grabber,new LinearLayout.LayoutParams(-1,dp(18)));float[] down={0};grabber.setOnTouchListener((v,e)->{if(e.getActionMasked()==android.view.MotionEvent.ACTION_DOWN){down[0]=e.getRawY();return true;}if(e.getActionMasked()==android.view.MotionEvent.ACTION_UP){float delta=e.getRawY()-down[0];if(delta>dp(60))dismiss();else if(compact&&delta<-dp(60)){FrameLayout.LayoutParams current=(FrameLayout.LayoutParams)frame.getLayoutParams();current.height=(int)(host.getResources().getDisplayMetrics().heightPixels*.89);frame.setLayoutParams(current);}}return true;});bar=horizontal();bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(dp(16),0,dp(16),0);TextView close=text("关闭",16,GameSheets.this.label);close.setGravity(Gravity.CENTER);close.setBackground(host.rounded(cardColor,24));close.setOnClickListener(v->dismiss());bar.addView(close,new LinearLayout.LayoutParams(dp(60),dp(40)));title=text(label,17,GameSheets.this.label);title.setTypeface(null,android.graphics.Typeface.BOLD);title.setGravity(Gravity.CENTER);bar.addView(title,new LinearLayout.LayoutParams(0,dp(52),1));bar.addView(new View(host),new LinearLayout.LayoutParams(dp(60),1));frame.addView(bar);android.widget.ScrollView scroll=new android.widget.ScrollView(host);scroll.setFillViewport(true);scroll.setClipToPadding(false);body=column();body.setPadding(dp(16),0,dp(16),dp(36));scroll.addView(body);frame.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));setContentView(container);Window w=getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);w.setLayout(-1,-1);}}
        /**
         * The window is sized to match its parent again after show().
         */
        void open(){show();Window w=getWindow();if(w!=null)w.setLayout(-1,-1);}}
    /**
     * A difficulty of -1 and an empty status mean no filter. offset counts the rows loaded, more
     * turns false after a short page, and loading blocks re-entry. The scroll listener loads the
     * next page once the view is within 60dp of the body's end.
     */
    final class HistoryPage{final Sheet sheet=new Sheet("解题记录",false);int difficulty=-1,offset;String status="";boolean loading,more=true;LinearLayout records;HistoryPage(){sheet.setOnDismissListener(d->host.render());refresh();android.widget.ScrollView scroll=(android.widget.ScrollView)sheet.body.getParent();scroll.setOnScrollChangeListener((v,x,y,ox,oy)->{if(!more||loading)return;if(y>=sheet.body.getHeight()-scroll.getHeight()-dp(60))load();});}
        /**
         * Resets paging and rebuilds the body; if the counts fail to load, only a retry action is
         * shown. The difficulty picker index is difficulty+1, so -1 maps to the first, unfiltered
         * entry. Each filter change runs refresh, which ends by loading the first page into a new
         * records card.
         */
        void refresh(){offset=0;more=true;sheet.body.removeAllViews();int[] counts;try{counts=host.store.counts();}catch(Exception ex){sheet.body.addView(action("读取失败，重试",blue,this::refresh));return;}LinearLayout summary=group();LinearLayout top=horizontal();top.setPadding(0,dp(12),0,dp(12));String[]values={"玩过","完成","跳过"};for(int i=0;i<3;i++){LinearLayout v=column();v.setGravity(Gravity.CENTER);TextView number=text(""+counts[i],17,label);number.setTypeface(null,android.graphics.Typeface.BOLD);number.setGravity(Gravity.CENTER);TextView name=text(values[i],12,secondary);name.setGravity(Gravity.CENTER);v.addView(number);v.addView(name);top.addView(v,new LinearLayout.LayoutParams(0,-2,1));}summary.addView(top);LinearLayout.LayoutParams summaryLayout=new LinearLayout.LayoutParams(-1,-2);summaryLayout.topMargin=dp(24);sheet.body.addView(summary,summaryLayout);LinearLayout filters=group();LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(22);sheet.body.addView(filters,lp);String[]difficulties={"全部难度","入门","简单","普通","困难","专家"},statuses={"全部状态","进行中","已完成","已跳过"};int selectedStatus=status.equals("inProgress")?1:status.equals("completed")?2:status.equals("skipped")?3:0;addItem(filters,picker("难度",difficulties[difficulty+1],difficulties,difficulty+1,i->{difficulty=i-1;refresh();}));addItem(filters,picker("状态",statuses[selectedStatus],statuses,selectedStatus,i->{status=i==1?"inProgress":i==2?"completed":i==3?"skipped":"";refresh();}));sectionTitle(sheet.body,"解题记录");records=group();sheet.body.addView(records);load();}
        /**
         * Pages hold 30 rows, and more stays true only when exactly 30 come back: 65 records load
         * as 30, 30 and 5, leaving offset 65 and more false. The empty message shows only when
         * nothing has ever loaded. A completed record with an unfinished replay opens as "replay",
         * other completed ones as "view". A record matching the current puzzle of its difficulty
         * switches to that difficulty, saves it, and resumes "main"; any other opens as "revisit".
         * On failure paging stops, and retry either refreshes from scratch or re-enables more and
         * loads again; finally always clears loading.
         */
        void load(){if(!more||loading)return;loading=true;try{List<Store.Record> rows=host.store.page(difficulty,status,offset,30);offset+=rows.size();more=rows.size()==30;if(offset==0){TextView empty=text("暂无记录",17,secondary);empty.setPadding(dp(16),0,dp(16),0);empty.setMinHeight(dp(45));records.addView(empty);}for(Store.Record r:rows){LinearLayout item=horizontal();item.setPadding(dp(16),dp(10),dp(16),dp(10));LinearLayout left=column();left.addView(text(host.fmt("{0} · 第 {1} 题",host.tr(Puzzle.NAMES[r.difficulty]),r.sequence),17,label));left.addView(text(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(r.played)),12,secondary));if(r.status.equals("completed")){left.addView(text(r.firstHint?"首次完成使用了提示":"首次完成未使用提示",11,secondary));left.addView(text(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(r.completed)),11,secondary));}item.addView(left,new LinearLayout.LayoutParams(0,-2,1));String state=r.status.equals("completed")?(r.replay!=null&&!r.puzzle.complete(r.replay)?"重玩中":"已完成"):r.status.equals("skipped")?(r.revisit==null?"已跳过":"已跳过 · 有进度"):"进行中";item.addView(text(host.tr(state)+"  ›",12,secondary));item.setOnClickListener(v->{sheet.dismiss();host.record=r;Store.Record current=host.store.current(r.difficulty);if(r.status.equals("completed"))host.session=r.replay!=null&&!r.puzzle.complete(r.replay)?"replay":"view";else if(current!=null&&current.puzzle.id.equals(r.puzzle.id)){host.difficulty=r.difficulty;host.prefs.edit().putInt("difficulty",host.difficulty).apply();host.session="main";}else host.session="revisit";host.clearTransient();host.render();});addItem(records,item);}}catch(Exception ex){more=false;records.addView(action("读取失败，重试",blue,()->{if(offset==0)refresh();else{more=true;load();}}));}finally{loading=false;}}}
}
