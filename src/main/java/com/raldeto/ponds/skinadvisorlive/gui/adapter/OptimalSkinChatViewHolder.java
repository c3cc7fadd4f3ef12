/*
 * Shows the chat message that carries the skin-analysis outcome and drives the analysis from the
 * view. Each bind runs init, which reads the shared analysis state from DataManager. While an
 * analysis runs, it shows a typing animation and waits for the results broadcast, whose receiver
 * unregisters itself and runs init again. On an error it shows the error message. With a known
 * image id, it loads the cached result file and shows its Base64 before and after images;
 * otherwise it shows stored image paths or starts a new analysis. Once a result or error is shown,
 * skipStep advances the chat flow, and tapping the card opens the full comparison screen.
 */
package com.raldeto.ponds.skinadvisorlive.gui.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.btbp.BTBPUtils;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatMessage;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.gui.activity.MorphPictureActivity;
import com.raldeto.ponds.skinadvisorlive.services.AnalyzeImageService;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import org.elrilin.btbplibrary.AnalysisResult;
import org.elrilin.btbplibrary.BTBP;

public class OptimalSkinChatViewHolder extends MsgViewHolder implements View.OnClickListener {
    public static final int layoutResId = R.layout.item_chat_msg_optimalskin;
    private ImageView imWriting;
    private View layMens;
    private ImageView imBot;
    private View layOptimalCard;

    private final Activity ctx;

    private ImageView imOriginal;
    private ImageView imTreated;

    /**
     * Reset on each bind and set once the cached result matching analysisId has been shown, so
     * repeated init calls from the broadcast do not reload the file.
     */
    private boolean analysisLoaded=false;
    private final DataManager dataManager;
    private ChatMessage item;
    private String analysisId;
    /**
     * originalImage and treatedImage hold either Base64 data or file paths. imagesFromBTBP records
     * which, and onClick passes that on as the image format.
     */
    private String originalImage;
    private String treatedImage;
    private boolean imagesFromBTBP = false;
    /**
     * Unregisters itself before re-running init. If the analysis is still in progress, init
     * registers it again for the next broadcast. Unregister failures are logged.
     */
    private final BroadcastReceiver receiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                context.unregisterReceiver(this);
            }catch (Exception e) {
                e.printStackTrace();
            }
            init();
        }
    };

    public OptimalSkinChatViewHolder(Activity ctx, View itemView, ChatAdapter chatAdapter) {
        super(itemView, chatAdapter);

        this.ctx = ctx;
        this.dataManager = DataManager.getInstance(ctx);

        this.imWriting=(ImageView)itemView.findViewById(R.id.itchat_imWriting);
        this.layMens = itemView.findViewById(R.id.itchat_layMens);
        this.imBot=(ImageView)itemView.findViewById(R.id.itchat_imBot);

        this.imOriginal=(ImageView)itemView.findViewById(R.id.itchat_opt_imOriginal);
        this.imTreated=(ImageView)itemView.findViewById(R.id.itchat_opt_imTreated);
        layOptimalCard=itemView.findViewById(R.id.itchat_layOptimalSkin);
        this.layOptimalCard.setOnClickListener(this);

        Glide.with(ctx).load(R.raw.writing_gif).into(imWriting);
    }

    @Override
    public void bind(ChatMessage item) {
        super.bind(item);
        analysisLoaded=false;
        this.item=item;

        // The bot avatar appears only on the last message of a run from the same side.
        if (isNextMsgSameUser(item)){
            imBot.setVisibility(View.GONE);
        }else{
            imBot.setVisibility(View.VISIBLE);
        }

        init();
    }

    private void init() {
        if (!dataManager.isAnalysisInProgress()) {
            // A positive error code means the last analysis failed. Connection errors get the
            // app's own text, and other codes get BTBPUtils' message for that code.
            if (dataManager.getAnalysisErrorCode() > 0) {
                String s=null;
                if (dataManager.getAnalysisErrorCode()==BTBP.ERROR_INTERNET_CONNECTION)
                    s=ctx.getString(R.string.error_connection_analysis);
                else
                    s=BTBPUtils.getMessage(dataManager.getAnalysisErrorCode());

                txMens.setText(s);
                txMens.setVisibility(View.VISIBLE);
                layMens.setVisibility(View.VISIBLE);
                imWriting.setVisibility(View.GONE);
                layOptimalCard.setVisibility(View.GONE);
                // The receiver is registered in the error state too, so a later results broadcast
                // re-runs init.
                configureListener();
                skipStep();
            } else {
                if (dataManager.getAnalysisImageId()!=null) {
                    analysisId=dataManager.getAnalysisImageId();
                    openResults();
                } else {
                    // With no image id, a previously stored result is shown from its picture
                    // paths. When there is none either, a new analysis is started and nothing is
                    // displayed yet.
                    SkinAnalysisResult skinAnalysis=DataManager.getInstance(ctx).getLastSkinAnalysis();
                    if (skinAnalysis==null){
                        AnalyzeImageService.doAnalysis(ctx);
                    }else{
                        showResult(skinAnalysis);
                    }

                }
            }
        } else {
            layOptimalCard.setVisibility(View.GONE);
            txMens.setVisibility(View.GONE);
            layMens.setVisibility(View.VISIBLE);
            imWriting.setVisibility(View.VISIBLE);
            configureListener();
        }
    }

    private void configureListener() {
        IntentFilter filter = new IntentFilter("com.raldeto.ponds.skinadvisorlive.intent.action.SKIN_RESULTS_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ctx.registerReceiver(receiver, filter);
    }

    private void showResult(SkinAnalysisResult skinAnalysis) {
        originalImage=skinAnalysis.getUserPicture ();
        treatedImage=skinAnalysis.getMorphPicture();
        imagesFromBTBP=false;

        ImageUtils.getInstance().displayImage(imOriginal,skinAnalysis.getUserPicture());
        ImageUtils.getInstance().displayImage(imTreated,skinAnalysis.getMorphPicture());

        skipStep();
    }

    private void openResults() {
        if (!analysisLoaded) {
            // A missing file or invalid JSON leaves analysisResult null, which falls through to
            // starting a new analysis.
            String res= Utils.getFileText("skinAnalysisResult.json");
            AnalysisResult analysisResult=null;
            if (res!=null){
                try {
                    analysisResult=new Gson().fromJson(res,AnalysisResult.class);
                }catch (JsonSyntaxException e){
                    e.printStackTrace();
                }
            }

            final AnalysisResult finalAnalysisResult=analysisResult;

            // The card is revealed and the chat scrolled only the first time, since later calls
            // find it already visible.
            if (layOptimalCard.getVisibility()!=View.VISIBLE){
                imWriting.setVisibility(View.GONE);
                txMens.setVisibility(View.GONE);
                layMens.setVisibility(View.GONE);
                layOptimalCard.setVisibility(View.VISIBLE);

                chatAdapter.scrollToBottom();
            }

            // The cached result is used only if it belongs to the current analysis id; a stale
            // file triggers a new analysis.
            if (finalAnalysisResult!=null && finalAnalysisResult.getImageId().equals(analysisId)) {
                analysisLoaded=true;
                showResult(finalAnalysisResult);
            }else{

                AnalyzeImageService.doAnalysis(ctx);
            }
        }
    }

    private void showResult(AnalysisResult analysisResult) {
        originalImage=analysisResult.getOriginalImage();
        treatedImage=analysisResult.getTreatedImage();
        imagesFromBTBP=true;

        showBase64Image(imOriginal,analysisResult.getOriginalImage());
        showBase64Image(imTreated,analysisResult.getTreatedImage());

        skipStep();
    }

    /**
     * Decodes the string with Android's default Base64 flags, then decodes the bytes as a bitmap.
     */
    private void showBase64Image(ImageView imageView, String base64) {
        byte[] img=Base64.decode(base64, Base64.DEFAULT);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(img,0,img.length));
    }

    /**
     * Does nothing until a result has supplied both images.
     */
    @Override
    public void onClick(View v) {
        if (originalImage!=null && treatedImage!=null) {
            Intent intent=new Intent(ctx,MorphPictureActivity.class);
            intent.putExtra("imageOriginal", originalImage);
            intent.putExtra("imageTreated", treatedImage);
            if (imagesFromBTBP) {
                intent.putExtra("imageOriginalFormat", "base64");
                intent.putExtra("imageTreatedFormat", "base64");
            } else {
                intent.putExtra("imageOriginalFormat", "path");
                intent.putExtra("imageTreatedFormat", "path");
            }
            intent.putExtra("modalMode",true);   //Es el usuario el pulsa
            ctx.startActivity(intent);
            ctx.overridePendingTransition(R.anim.activity_in_from_bottom,R.anim.activity_no_change);
        }
    }

    /**
     * Unregisters the receiver when the holder is garbage collected. The exception raised when it
     * is not registered is caught and logged.
     */
    @Override
    protected void finalize() throws Throwable {
        try{
            ctx.unregisterReceiver(receiver);
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.finalize();
    }

    /**
     * After one second, if the message asked to be notified when ready, it clears the flag first
     * and then calls the activity's onSkip, so repeated binds or broadcasts advance the chat only
     * once per message.
     */
    private void skipStep() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (item.isNotifyWhenReady()) {
                    item.setNotifyWhenReady(false);
                    chatAdapter.getChatActivity().onSkip();
                }
            }
        },1000);

    }

}
