/*
 * Shows a chat transcript in a RecyclerView from a shared list of ChatMessage objects. Each row's
 * layout depends on whether the user sent it. For bot messages of a special kind, the layout also
 * depends on the type of the flow step looked up in DataManager. addItem replaces a trailing
 * placeholder message instead of appending after it, and each addition scrolls the enclosing
 * nested scroll view to its bottom. The view holders share the adapter's inflater, image loader
 * and DataManager. Bot rows play a typing animation before showing their text, user rows slide
 * their bubble in from the tapped option view, and the routine row listens on the EventBus while
 * attached so its toggles follow task changes made elsewhere.
 */
package com.raldeto.ponds.skinadvisorlive.gui.adapter;

import android.animation.LayoutTransition;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.FileUtils;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatMessage;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStep;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.event.TaskDoneEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinConditionImprovement;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCard;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ChatActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.MSAShareDialog;
import com.raldeto.ponds.skinadvisorlive.gui.views.ExternalTextToggleButton;
import com.raldeto.ponds.skinadvisorlive.gui.views.FontTextView;
import com.raldeto.ponds.skinadvisorlive.gui.views.MatrixImageView;
import com.raldeto.ponds.skinadvisorlive.gui.views.ZNestedScrollView;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type codes returned by getItemViewType and switched on in onCreateViewHolder. They only
	 * need to be distinct from one another.
	 */
	private final int VH_BOT = 1;
	private final int VH_USER = 2;
	private final int VH_GEOLOCATION = 3;
	private final int VH_VIEW_PAGER = 4;
	private final int VH_ROUTINE = 5;
    private final int VH_SKIN_IMPROVEMENT = 6;
	private final int RC_SHARE = 30;
	private final int VH_CARD = 7;
	private final int VH_ANALYSIS = 8;
	private final int VH_OPTIMAL_SKIN = 9;

	/**
	 * Rate passed to Utils.calculateWritingDuration to decide how long a bot message shows the
	 * typing animation before its text appears.
	 */
	public static final int LETTERS_BY_SECOND = 120;
	public static final int OPTION_IN_ANIM_DURATION = 600;
	private ChatActivity ctx;
	private List<ChatMessage> items;
	private final LayoutInflater inflater;
	private final ImageUtils imageUtils;
	/**
	 * Scrolling is done on the outer ZNestedScrollView rather than the RecyclerView. scrollChild
	 * is its first child, and its bottom edge is the target when a user reply is smooth-scrolled
	 * into view.
	 */
	private final ZNestedScrollView scrollView;
	private final View scrollChild;
	private DataManager dataManager;
	private int colorAccent;

	/**
	 * The message list is kept by reference, so every add, remove and clear below also changes the
	 * caller's list.
	 */
	public ChatAdapter(ChatActivity ctx, List<ChatMessage> objects, ZNestedScrollView scrollView) {
		this.ctx = ctx;
		this.items = objects;
		inflater = ctx.getLayoutInflater();
		imageUtils = ImageUtils.getInstance();
		this.scrollView = scrollView;
		scrollChild = scrollView.getChildAt(0);
		dataManager = DataManager.getInstance(ctx);
		colorAccent = Utils.getColorTheme(ctx, R.attr.colorAccent);
	}

	/**
	 * Empties the shared list and redraws everything, since no single range describes the change.
	 */
	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public ChatActivity getChatActivity() {
		return ctx;
	}

	/**
	 * Bulk-added messages are marked as not writing, so a restored history shows its text at once
	 * instead of replaying typing animations. The insert range starts at the old size: with 5
	 * existing and 3 new messages, positions 5 to 7 are announced. The parameter shadows the
	 * field, so the count comes from the new list.
	 */
	public void addItems(List<ChatMessage> items) {
		for (ChatMessage item : items) {
			item.setWriting(false);
		}

		int oldSize = this.items.size();
		this.items.addAll(items);
		int size = items.size();
		notifyItemRangeInserted(oldSize, size);
	}

	/**
	 * Appends one message. If the last row is a placeholder, the new message takes over that row
	 * instead of adding one after it.
	 */
	public void addItem(ChatMessage chat) {
		boolean replaced = false;
		if (items.size() > 0) {
			int lastPos = items.size() - 1;
			ChatMessage lastChatMessage = items.get(lastPos);
			if (lastChatMessage.isPlaceHolder()) {
				items.remove(lastPos);
				replaced = true;
			}
		}

		items.add(chat);
		// When the new message and the one before it are both from the bot, the earlier row is
		// rebound. This lets it re-run isNextMsgSameUser, which decides whether its avatar is
		// shown.
		if (items.size() > 1) {
			ChatMessage beforeLastMsg = items.get(items.size() - 2);
			if (!chat.isUser() && !beforeLastMsg.isUser())
				notifyItemChanged(items.size() - 2);
		}

		// A replaced placeholder keeps the item count the same, so the last slot is reported as
		// changed instead of inserted. This keeps the RecyclerView's own count in step with the
		// list.
		if (replaced)
			notifyItemChanged(items.size() - 1);
		else
			notifyItemInserted(items.size() - 1);

		scrollToBottom();
	}

	/**
	 * After the removal, items.size() equals the index the placeholder had. For example, with 4
	 * items the placeholder at index 3 is removed and position 3 is reported as removed.
	 */
	public void clearPlaceholder() {
		if (items.size() > 0) {
			ChatMessage lastChatMessage = items.get(items.size() - 1);
			if (lastChatMessage.isPlaceHolder()) {
				items.remove(lastChatMessage);
				notifyItemRemoved(items.size());
			}
		}
	}

	/**
	 * Returns null for an empty transcript, so callers must check for it.
	 */
	public ChatMessage getLastMessage() {
		return items.size() > 0 ? items.get(items.size() - 1) : null;
	}

	public void scrollToBottom() {
		scrollToBottom(500);
	}

	/**
	 * Scrolls to the bottom twice, each time after the same delay. The second pass reaches the new
	 * bottom if rows or images grew in the meantime; with the default 500 ms the scrolls happen at
	 * about 500 and 1000 ms.
	 */
	public void scrollToBottom(final int delay) {
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
				scrollView.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(View.FOCUS_DOWN);
					}
				}, delay);
			}
		}, delay);
	}

	/**
	 * VH_CARD reuses BotMsgViewHolder with the quiz layout. A type code not listed here leaves the
	 * holder null.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		MsgViewHolder vh = null;
		switch (viewType) {
			case VH_BOT:
				View vBot = inflater.inflate(R.layout.item_chat_msg_bot, parent, false);
				vh = new BotMsgViewHolder(vBot);
				break;

			case VH_USER:
				View vUser = inflater.inflate(R.layout.item_chat_msg_user, parent, false);
				vh = new UserMsgViewHolder(vUser);
				break;

			case VH_GEOLOCATION: {
				View vSII = inflater.inflate(R.layout.item_chat_msg_geolocation, parent, false);
				vh = new GeolocationViewHolder(vSII);
				break;
			}

			case VH_ROUTINE: {
				View vRoutine = inflater.inflate(R.layout.item_chat_msg_routine, parent, false);
				vh = new RoutineViewHolder(vRoutine);
				break;
			}

			case VH_VIEW_PAGER: {
				View vViewPager = inflater.inflate(R.layout.item_chat_msg_contentcards, parent, false);
				vh = new ViewPagerHolder(vViewPager);
				break;
			}

            case VH_SKIN_IMPROVEMENT: {
                View vSkinImpr = inflater.inflate(R.layout.item_chat_msg_skin_impr, parent, false);
                vh = new SkinImprovementViewHolder(vSkinImpr);
                break;
            }

			case VH_CARD: {
				View vQuiz = inflater.inflate(R.layout.item_chat_msg_quiz, parent, false);
				vh = new BotMsgViewHolder(vQuiz);
				break;
			}

			case VH_ANALYSIS: {
				View vAnalysis = inflater.inflate(R.layout.item_chat_msg_analysis, parent, false);
				vh = new AnalysisChatViewHolder(ctx, vAnalysis, this);
				break;
			}

			case VH_OPTIMAL_SKIN: {
				View vOptimalSkin = inflater.inflate(R.layout.item_chat_msg_optimalskin, parent, false);
				vh = new OptimalSkinChatViewHolder(ctx, vOptimalSkin, this);
				break;
			}
		}
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ChatMessage chat = items.get(position);
		// Every holder built in onCreateViewHolder extends MsgViewHolder, so this cast holds for
		// each type the adapter produces.
		MsgViewHolder baseViewHolder = (MsgViewHolder) holder;
		baseViewHolder.bind(chat);
	}

	/**
	 * User messages always get VH_USER. For a special bot message, the step type string is first
	 * mapped to an option number and that number to a view type; all three DiscoverCards types
	 * share the pager layout. If the step is missing or its type is not listed, the message falls
	 * through to the card check below.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMessage chat = items.get(position);
		int type;
		if (chat.isUser()) {
			type = VH_USER;
		} else {
			type = VH_BOT;
			if (chat.isSpecialType()) {
				ChatbotFlowStep mainStep = dataManager.getStep(chat.getStepId());
				if (mainStep != null) {
					int option = -1;
					switch (mainStep.getType()) {
						case "ShowLastEnvironment":
							option = 0;
							break;
						case "DiscoverCardsFavs":
							option = 1;
							break;
						case "DiscoverCardsNotSeen":
							option = 2;
							break;
						case "DiscoverCardsRecent":
							option = 3;
							break;
						case "RoutineCardsCompletion":
							option = 4;
							break;
                        case "SkinAnalysisImprovement":
                            option = 5;
                            break;
						case "ShowSkinAnalysisResult":
							option = 6;
							break;
						case "OptimalSkin":
							option = 7;
							break;
					}
					switch (option) {
						case 0:
							return VH_GEOLOCATION;
						case 1:
						case 2:
						case 3:
							return VH_VIEW_PAGER;
						case 4:
							return VH_ROUTINE;
                        case 5:
                            return VH_SKIN_IMPROVEMENT;
						case 6:
							return VH_ANALYSIS;
						case 7:
							return VH_OPTIMAL_SKIN;
					}
				}
			}
			// A bot message with both non-empty text and a non-empty image becomes VH_CARD. For
			// example, text "Hi" with an image URL gives VH_CARD, while text alone stays VH_BOT.
			if (chat.getText() != null && chat.getText().length() > 0 & chat.getImage() != null && chat.getImage().length() > 0) {
				type = VH_CARD;
			}
		}
		return type;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public List<ChatMessage> getItems() {
		return items;
	}

	class BaseMsgViewHolder extends MsgViewHolder {

		BaseMsgViewHolder(View itemView) {
			super(itemView, ChatAdapter.this);
		}
	}

	/**
	 * Holder for plain bot text, optionally with an image and a share button. It runs the typing
	 * animation and later pins the avatar to the bottom of the row.
	 */
	private class BotMsgViewHolder extends BaseMsgViewHolder {

		ImageView imBot, imWriting;
		View btShare;
		ChatMessage message;

		BotMsgViewHolder(View itemView) {
			super(itemView);
			imBot = itemView.findViewById(R.id.itchat_imBot);
			imWriting = itemView.findViewById(R.id.itchat_imWriting);

			btShare = itemView.findViewById(R.id.itchat_btShare);
			if (btShare != null)
				btShare.setOnClickListener(onShareClickListener);

			// The typing GIF is loaded once, when the holder is created, and is then only shown or
			// hidden during binds.
			if (imWriting != null)
				Glide.with(ctx).load(com.raldeto.ponds.skinadvisorlive.R.raw.writing_gif).into(imWriting);
		}

		/**
		 * The message is fetched by the holder's current adapter position at click time, so a
		 * recycled holder shares the message it now shows. Images starting with "http" are
		 * downloaded first behind a progress dialog, and the callbacks act only while that dialog
		 * is still showing; if it was dismissed before the download finished, the result is
		 * dropped. Local image paths are shared directly, and messages with no image share their
		 * text.
		 */
		private final View.OnClickListener onShareClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ChatMessage chatMessage = items.get(getAdapterPosition());
				ChatbotFlowStep step = dataManager.getStep(chatMessage.getStepId());
				if (step != null) {
					AnalyticsManager.registerEventConversationShared(step.getFlowId());
				}
				String image = chatMessage.getImage();
				if (image != null && image.length() > 0) {
					if (image.startsWith("http")) {
						final AlertDialog pDialog = AlertFactory.progressDialog(ctx, R.string.preparing_image, true);
						ImageUtils imageUtils = ImageUtils.getInstance();
						imageUtils.downloadImageAsync(imageUtils.getConvertedUrl(image), new ImageUtils.FileDownloadedListener() {
							@Override
							public void onFileDownloaded(String localUrl) {
								if (pDialog.isShowing()) {
									pDialog.dismiss();
									shareLocalImagePath(localUrl);
								}
							}

							@Override
							public void onError() {
								if (pDialog.isShowing()) {
									pDialog.dismiss();
									AlertFactory.showMessage(ctx, R.string.error_downloading_image_to_share);
								}
							}
						});
					} else {
						shareLocalImagePath(image);
					}
				} else {
					MSAShareDialog.show(ctx, chatMessage.getText(), false);
				}
			}

			// If FileUtils cannot produce a shareable Uri for the path, nothing is shown.
			public void shareLocalImagePath(String image) {
				Uri uri = new FileUtils().getUriToShare(ctx, image);
				if (uri != null)
					MSAShareDialog.show(ctx, uri);
			}
		};

		@Override
		public void bind(final ChatMessage item) {
			super.bind(item);
			message = item;

			// The avatar is hidden when isNextMsgSameUser reports that the next row comes from the
			// same sender.
			if (isNextMsgSameUser(item))
				imBot.setVisibility(View.GONE);
			else
				imBot.setVisibility(View.VISIBLE);

			// The image view is first filled with a flat colour so a recycled row does not flash
			// its previous picture while the new one loads. It is invalidated 200 ms after loading
			// so the drawn image is refreshed. Messages with an image have writing switched off,
			// so they skip the typing animation.
			if (imResponse != null) {
				if (item.getImage() != null && item.getImage().length() > 0) {
					imResponse.setImageResource(R.color.white_smoke);
					imageUtils.displayImage(imResponse, item.getImage(), new ImageUtils.FileLoadingListener() {
						@Override
						public void onFileLoaded() {
							imResponse.postDelayed(new Runnable() {
								@Override
								public void run() {
									imResponse.invalidate();
								}
							}, 200);
						}

						@Override
						public void onError() {
							// empty
						}
					});
					imResponse.setVisibility(View.VISIBLE);
					item.setWriting(false);
				} else if (imResponse.getVisibility() == View.VISIBLE)
					imResponse.setVisibility(View.GONE);
			}

			// While writing, the text and share button are hidden and the typing GIF is shown. A
			// real message schedules its reveal after the computed duration. A placeholder stays
			// in this state until addItem replaces it.
			if (item.isWriting()) {
				txMens.setVisibility(View.GONE);
				if (btShare != null)
					btShare.setVisibility(View.INVISIBLE);

				if (imWriting != null && imWriting.getVisibility() != View.VISIBLE)
					imWriting.setVisibility(View.VISIBLE);

				if (!item.isPlaceHolder()) {
					txMens.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Clearing the flag on the message itself means a later rebind, such
							// as after scrolling away and back, shows the text without animating
							// again.
							item.setWriting(false);
							if (imWriting != null)
								imWriting.setVisibility(View.INVISIBLE);
							txMens.setVisibility(View.VISIBLE);
							animateImBot();
							scrollToBottom();
						}
					}, Utils.calculateWritingDuration(item.getText(), LETTERS_BY_SECOND));
				}
			} else {
				if (imWriting != null && imWriting.getVisibility() == View.VISIBLE)
					imWriting.setVisibility(View.GONE);

				txMens.setVisibility(View.VISIBLE);
				// The share button appears only when the message's flow step exists and is
				// shareable. INVISIBLE rather than GONE keeps the row's layout the same either
				// way.
				if (btShare != null) {
					ChatbotFlowStep chatbotFlowStep = dataManager.getStep(item.getStepId());
					btShare.setVisibility(chatbotFlowStep != null && chatbotFlowStep.isShareable() ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}

		/**
		 * Enables CHANGING transitions on the avatar's parent, guarded to API 16 where
		 * enableTransitionType exists. It then pins the avatar to the top and, 200 ms later, back
		 * to the bottom, so the layout transition animates the move. The share button's visibility
		 * is set again once the move completes.
		 */
		public void animateImBot() {
			if (Build.VERSION.SDK_INT >= 16) {
				ViewGroup viewGroup = (ViewGroup) imBot.getParent();
				LayoutTransition layoutTransition = viewGroup.getLayoutTransition();
				layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
			}

			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imBot.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imBot.setLayoutParams(params);
			imBot.postDelayed(new Runnable() {
				@Override
				public void run() {
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					imBot.setLayoutParams(params);
					ChatbotFlowStep chatbotFlowStep = dataManager.getStep(message.getStepId());
					btShare.setVisibility(chatbotFlowStep != null && chatbotFlowStep.isShareable() ? View.VISIBLE : View.INVISIBLE);
				}
			}, 200);
		}
	}

	/**
	 * Holder for the user's own messages. The bubble is tinted with the message colour, or with
	 * the theme colour when that colour is 0.
	 */
	private class UserMsgViewHolder extends BaseMsgViewHolder {

		ImageView imBubble;
		View layBubble;

		UserMsgViewHolder(View itemView) {
			super(itemView);
			imBubble = itemView.findViewById(R.id.itchat_imBubble);
			layBubble = itemView.findViewById(R.id.itchat_layBubble);
		}

		@Override
		public void bind(final ChatMessage item) {
			super.bind(item);

			if (item.getColor() != 0)
				imBubble.setColorFilter(item.getColor());
			else
				imBubble.setColorFilter(dataManager.getThemeColor());

			if (item.getImage() != null && !item.getImage().trim().equals("")) {
				imResponse.setVisibility(View.VISIBLE);
				imageUtils.displayImage(imResponse, item.getImage());
			} else {
				imResponse.setVisibility(View.GONE);
			}

			// An option view is set only when the reply came from tapping an option. Posting waits
			// for layout so the bubble's position on screen can be measured.
			if (item.getOptionView() != null) {
				itemView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.smoothScrollTo(0, scrollChild.getBottom());
						animateItem(item);
					}
				});
			}
		}

		/**
		 * Slides the bubble from where the tapped option sits to its own place. For example, an
		 * option at (40, 1200) and a bubble at (300, 900) start the bubble offset by (-260, 300),
		 * which moves back to (0, 0) over 500 ms. Clipping is turned off up to the chat scroll
		 * view so the bubble stays visible outside its parents while moving. The option view is
		 * hidden and cleared so a rebind does not replay the animation.
		 */
		private void animateItem(final ChatMessage item) {
			int startPos[] = new int[2];
			item.getOptionView().getLocationInWindow(startPos);

			int endPos[] = new int[2];
			layBubble.getLocationInWindow(endPos);

			TranslateAnimation tran = new TranslateAnimation(startPos[0] - endPos[0], 0, startPos[1] - endPos[1], 0);
			tran.setDuration(500);
			tran.setFillBefore(true);

			UiUtils.setAllParentsClip(layBubble, false, R.id.chat_scrollView);
			layBubble.startAnimation(tran);

			item.getOptionView().setVisibility(View.INVISIBLE);
			item.setOptionView(null);
		}
	}

    /**
     * Lists per-condition skin improvements from DataManager as coloured progress rows. The whole
     * block is hidden when there are none.
     */
    private class SkinImprovementViewHolder extends BaseMsgViewHolder {

        final ImageView imBot;
        View layMain;
        LinearLayout layImprovements;

        SkinImprovementViewHolder(View itemView) {
            super(itemView);
            imBot = itemView.findViewById(R.id.itchat_imBot);
            layMain = itemView.findViewById(R.id.itchat_layMain);
            layImprovements = itemView.findViewById(R.id.itchat_layImprovements);
        }

        @Override
        public void bind(final ChatMessage item) {
            super.bind(item);

            List<SkinConditionImprovement> improvements = dataManager.getSkinConditionImprovements();
            if (improvements.size() == 0) {
                layMain.setVisibility(View.GONE);
            } else {
                if (layMain.getVisibility() == View.GONE)
                    layMain.setVisibility(View.VISIBLE);

                if (isNextMsgSameUser(item))
                    imBot.setVisibility(View.GONE);
                else
                    imBot.setVisibility(View.VISIBLE);

                // Holders are recycled, so rows added by an earlier bind are removed before the
                // list is rebuilt.
                layImprovements.removeAllViews();

                // Only the four listed conditions get a title. Any other condition keeps a null
                // title and is skipped, even though the acne drawable is its default.
                for (SkinConditionImprovement improvement : improvements) {
                    String title = null;
                    switch (improvement.condition) {
                        case "acne":
                            title = StringsManager.getAsString(R.string.imp_skin_acne2);
                            break;
                        case "spots":
                            title = StringsManager.getAsString(R.string.imp_skin_spots2);
                            break;
                        case "uneven_skin_tone":
                            title = StringsManager.getAsString(R.string.imp_skin_uneven_skin_tone2);
                            break;
                        case "wrinkles":
                            title = StringsManager.getAsString(R.string.imp_skin_wrinkles2);
                            break;
                    }

                    int resId = R.drawable.indicator_progress_acne_2;
                    switch (improvement.condition) {
                        case "acne":
                            resId = R.drawable.indicator_progress_acne_2;
                            break;
                        case "spots":
                            resId = R.drawable.indicator_progress_spt_2;
                            break;
                        case "uneven_skin_tone":
                            resId = R.drawable.indicator_progress_skintone_2;
                            break;
                        case "wrinkles":
                            resId = R.drawable.indicator_progress_wrinkles_2;
                            break;
                    }

                    if (title != null) {
                        View vITem = inflater.inflate(R.layout.item_chat_msg_skin_impr_pb, layImprovements, false);
                        // The percentage is the improvement times 100 divided by 5. For example,
                        // an improvement of 1.5 gives 30, which shows as "title: -30%".
                        int val = (int) (improvement.getImprovement() * 100.0 / 5);
                        TextView txTitle = vITem.findViewById(R.id.itchat_imp_txConcern);
                        txTitle.setTextColor(dataManager.getThemeColor(improvement.condition));
                        txTitle.setText(String.format(Locale.getDefault(), "%s: -%d%%", title, val));
                        ProgressBar pbConcern = vITem.findViewById(R.id.itchat_imp_pbConcern);
                        pbConcern.setProgressDrawable(ContextCompat.getDrawable(ctx, resId));
                        // Both bars use a value times 10. A new value of 3.2 fills the primary bar
                        // to 32 and an old value of 4.0 fills the secondary bar to 40, so the gap
                        // shows the change. The disabled seek bar repeats the new value for
                        // display only.
                        pbConcern.setProgress((int) (improvement.newValue * 10));
                        pbConcern.setSecondaryProgress((int) (improvement.oldValue * 10));

                        SeekBar seek1 = vITem.findViewById(R.id.itchat_imp_seekPrimary);

                        seek1.setProgress((int) (improvement.newValue * 10));
                        seek1.setEnabled(false);
                        layImprovements.addView(vITem);
                    }
                }
            }
        }
    }

	/**
	 * Shows humidity, temperature, UV and pollution from the geolocation record named by the
	 * message's extra data.
	 */
	private class GeolocationViewHolder extends BaseMsgViewHolder {

		private ImageView imBot;
		private CircularProgressView pbHum, pbTemp, pbUV, pbPollution;
		private TextView txHum, txTemp, txUV, txPollution;

		GeolocationViewHolder(View itemView) {
			super(itemView);
			imBot = itemView.findViewById(R.id.itchat_imBot);
			pbHum = itemView.findViewById(R.id.dsii_pbHumidity);
			pbTemp = itemView.findViewById(R.id.dsii_pbTemp);
			pbUV = itemView.findViewById(R.id.dsii_pbUv);
			pbPollution = itemView.findViewById(R.id.dsii_pbPollution);
			txHum = itemView.findViewById(R.id.dsii_txHumidity);
			txTemp = itemView.findViewById(R.id.dsii_txTemp);
			txUV = itemView.findViewById(R.id.dsii_txUv);
			txPollution = itemView.findViewById(R.id.dsii_txPollution);
		}

		@Override
		public void bind(final ChatMessage item) {
			super.bind(item);

			GeoLocation geoData = dataManager.getGeolocation(item.getExtraData());
			// When no record is found the gauges are left untouched, so a recycled row keeps
			// whatever it showed before.
			if (geoData != null) {
				pbHum.setProgress(geoData.getHumidity().floatValue());
				pbTemp.setProgress(geoData.getTemperature().floatValue());
				pbUV.setProgress(geoData.getUv().floatValue());
				pbPollution.setProgress(geoData.getPollution().floatValue());
				// Numbers use the default locale's NumberFormat. UV and pollution are truncated to
				// whole numbers first, so 6.8 shows as "6".
				txHum.setText(String.format("%s%%", NumberFormat.getInstance().format(geoData.getHumidity())));
				txTemp.setText(String.format("%s\u00baC", NumberFormat.getInstance().format(geoData.getTemperature())));
				txUV.setText(NumberFormat.getInstance().format(geoData.getUv().intValue()));
				txPollution.setText(NumberFormat.getInstance().format(geoData.getPollution().intValue()));
			}

			if (isNextMsgSameUser(item))
				imBot.setVisibility(View.GONE);
			else
				imBot.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Bot row that shows a pager of content cards, or a fallback text when the chosen list is
	 * empty. It extends BotMsgViewHolder so the typing and share behaviour still apply through
	 * super.bind.
	 */
	private class ViewPagerHolder extends BotMsgViewHolder {
		private View layMens;
		private ViewPager viewPager;
		private CircleIndicator circleIndicator;
		private View btLeft;
		private View btRight;
		private final ContentCardsPagerAdapter adapter;
		private ChatMessage curItem;

		ViewPagerHolder(View itemView) {
			super(itemView);
			layMens = itemView.findViewById(R.id.itchat_layMens);
			viewPager = itemView.findViewById(R.id.itchat_viewPager);
			circleIndicator = itemView.findViewById(R.id.itchat_circleIndicator);
			btLeft = itemView.findViewById(R.id.itchatpager_btLeft);
			btRight = itemView.findViewById(R.id.itchatpager_btRight);

			// The pager adapter is created once per holder with an empty list and reused; each
			// bind swaps its contents through setItems.
			adapter = new ContentCardsPagerAdapter(ctx, new ArrayList<ContentCard>(), viewPager);
			viewPager.setAdapter(adapter);
			circleIndicator.setViewPager(viewPager);
			viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					updateArrows(position);
				}
			});

			btLeft.setOnClickListener(onArrowClick);
			btRight.setOnClickListener(onArrowClick);
		}

		/**
		 * For example, with 3 cards at position 2 the left arrow is shown and the right arrow is
		 * hidden, because 2 + 1 >= 3.
		 */
		private void updateArrows(final int position) {
			btLeft.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			btRight.setVisibility(position + 1 >= adapter.getCount() ? View.GONE : View.VISIBLE);
		}

		/**
		 * Left empty so the card row does not run the parent's avatar move.
		 */
		@Override
		public void animateImBot() {

		}

		/**
		 * Each arrow moves the pager one page and checks the bounds first, so a tap at either end
		 * does nothing to the page.
		 */
		private OnOneOffClickListener onArrowClick = new OnOneOffClickListener() {
			@Override
			public void onOneClick(View v) {
				if (v.equals(btLeft)) {
					int item = viewPager.getCurrentItem() - 1;
					if (item >= 0)
						viewPager.setCurrentItem(item);
				} else if (v.equals(btRight)) {
					int item = viewPager.getCurrentItem() + 1;
					if (item < adapter.getCount())
						viewPager.setCurrentItem(item);
				}
				reset();
			}
		};

		/**
		 * Both arrows are hidden before the step is known. The step type picks which flags are
		 * passed to getContentCards and which fallback string applies. super.bind runs last so any
		 * fallback text and writing flag set here are already on the message when it is shown.
		 */
		@Override
		public void bind(final ChatMessage chatMessage) {
			btLeft.setVisibility(View.GONE);
			btRight.setVisibility(View.GONE);

			curItem = chatMessage;
			ChatbotFlowStep mainStepItem = dataManager.getStep(chatMessage.getStepId());
			Integer message = null;
			if (mainStepItem != null) {
				List<ContentCard> cards = null;

				switch (mainStepItem.getType()) {
					case "DiscoverCardsFavs":
						cards = dataManager.getContentCards(false, true, false);
						message = R.string.no_favourites_cards;
						break;

					case "DiscoverCardsRecent":
						cards = dataManager.getContentCards(true, false, false);
						message = R.string.no_recent_cards;
						break;

					case "DiscoverCardsNotSeen":
						cards = dataManager.getContentCards(false, false, true);
						message = R.string.no_unseen_cards;
						break;
					// Any other step type gives an empty list with no fallback string, so the
					// message keeps its own text.
					default:
						cards = new ArrayList<>();
						break;
				}
				if (cards.size() > 0) {
					layMens.setVisibility(View.GONE);
					viewPager.setVisibility(View.VISIBLE);
					adapter.setItems(cards);
					circleIndicator.setVisibility(View.VISIBLE);
					circleIndicator.setViewPager(viewPager);
					// The arrows are computed for the last card in right-to-left layouts and for
					// the first card otherwise.
					int initialItem = UiUtils.isRTL() ? cards.size() - 1 : 0;
					updateArrows(initialItem);
					// Posted so the overlay update runs after the pager has laid out its pages.
					layMens.post(new Runnable() {
						@Override
						public void run() {
							adapter.updateOverlays(0);
						}
					});
				} else {
					layMens.setVisibility(View.VISIBLE);
					// Setting writing makes the inherited bind play the typing animation before
					// the fallback text appears.
					chatMessage.setWriting(true);
					viewPager.setVisibility(View.GONE);
					circleIndicator.setVisibility(View.GONE);
					if (message != null)
						chatMessage.setText(StringsManager.getAsString(message));
				}
			}

			super.bind(chatMessage);
		}
	}

	/**
	 * Shows the morning and evening task cards of a routine day with done toggles. Each toggle
	 * change is saved in DataManager and broadcast on the EventBus.
	 */
	private class RoutineViewHolder extends BaseMsgViewHolder {
		TaskDay taskDay;
		private View layEvening;
		private View layMorning;
		TaskCard taskMorning;
		MatrixImageView imTaskM;
		ExternalTextToggleButton toggleDoneM;
		FontTextView txTitleM;
		FontTextView txSubtitleM;

		TaskCard taskEvening;
		MatrixImageView imTaskE;
		ExternalTextToggleButton toggleDoneE;
		FontTextView txTitleE;
		FontTextView txSubtitleE;

		RoutineViewHolder(View itemView) {
			super(itemView);

			layMorning = itemView.findViewById(R.id.itchat_layTaskMorning);
			layEvening = itemView.findViewById(R.id.itchat_layTaskEvening);

			imTaskM = layMorning.findViewById(R.id.ittask_imCover);
			// The morning cover uses a fixed focus point. The evening cover takes its focus point
			// from its task card during bind.
			imTaskM.setCenter(0.5f, 0.25f);
			toggleDoneM = layMorning.findViewById(R.id.ittask_cbDone);
			// The tags let the single shared click listener tell the morning toggle from the
			// evening one.
			toggleDoneM.setTag("M");
			txTitleM = layMorning.findViewById(R.id.ittask_txTitle);
			txSubtitleM = layMorning.findViewById(R.id.ittask_txSubtitle);
			TextView txTaskMorning = layMorning.findViewById(R.id.ittask_txType);
			txTaskMorning.setText(StringsManager.getStringUppercased(R.string.morning));
			configureToggle(layMorning.findViewById(R.id.ittask_txDone), toggleDoneM);

			imTaskE = layEvening.findViewById(R.id.ittask_imCover);
			toggleDoneE = layEvening.findViewById(R.id.ittask_cbDone);
			toggleDoneE.setTag("E");
			txTitleE = layEvening.findViewById(R.id.ittask_txTitle);
			txSubtitleE = layEvening.findViewById(R.id.ittask_txSubtitle);
			TextView txTaskEvening = layEvening.findViewById(R.id.ittask_txType);
			txTaskEvening.setText(StringsManager.getStringUppercased(R.string.evening));
			configureToggle(layEvening.findViewById(R.id.ittask_txDone), toggleDoneE);

			// The holder is subscribed only while its view is attached. The isRegistered check
			// matters because EventBus refuses to register the same subscriber twice.
			itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					if (!EventBus.getDefault().isRegistered(RoutineViewHolder.this))
						EventBus.getDefault().register(RoutineViewHolder.this);
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					EventBus.getDefault().unregister(RoutineViewHolder.this);
				}
			});
		}

		private void configureToggle(final TextView txDone, final ExternalTextToggleButton toggleDone) {
			toggleDone.setTextView(txDone);
			toggleDone.setCustomText(R.string.done, R.string.pending);
			toggleDone.setOnClickListener(onClickListener);
		}

		/**
		 * The toggle's checked state is read after the click, is saved for the day's date under
		 * "E" or "M", and is logged to analytics only when marked done. The posted TaskDoneEvent
		 * reaches every subscriber, including this holder.
		 */
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (taskDay != null) {
					String typeETM = (String) v.getTag();
					if (typeETM.equals("E")) {
						boolean isDone = toggleDoneE.isChecked();
						Log.d("Routine", "Evening Done: " + isDone);
						dataManager.changeTaskCardDone(taskDay.getDate(), "E", isDone);
						if (isDone)
							AnalyticsManager.registerEventTaskCardCompleted(taskDay.getEveningTaskCard());
						if (taskEvening != null) {
							TaskDoneEvent taskDoneEvent = new TaskDoneEvent(taskEvening, RoutineViewHolder.class);
							EventBus.getDefault().post(taskDoneEvent);
						}
					} else if (typeETM.equals("M")) {
						boolean isDone = toggleDoneM.isChecked();
						Log.d("Routine", "Morning Done: " + isDone);
						dataManager.changeTaskCardDone(taskDay.getDate(), "M", isDone);
						if (isDone)
							AnalyticsManager.registerEventTaskCardCompleted(taskDay.getMorningTaskCard());
						if (taskMorning != null) {
							TaskDoneEvent taskDoneEvent = new TaskDoneEvent(taskMorning, RoutineViewHolder.class);
							EventBus.getDefault().post(taskDoneEvent);
						}
					}
				}
			}
		};

		/**
		 * The event's contents are not used. Both toggles are simply re-read from DataManager for
		 * the current day, so any change elsewhere is picked up.
		 */
		@Subscribe
		public void onTaskChanged(TaskDoneEvent event) {
			if (taskDay != null) {
				if (taskMorning != null)
					toggleDoneM.setChecked(dataManager.isTaskDone(taskDay.getDate(), taskMorning.getType()));
				if (taskEvening != null)
					toggleDoneE.setChecked(dataManager.isTaskDone(taskDay.getDate(), taskEvening.getType()));
			}
		}

		@Override
		public void bind(ChatMessage item) {
			super.bind(item);

			// The routine shown belongs to the day before the message timestamp. For example, a
			// message sent on the 10th shows the tasks of the 9th.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(item.getTimestamp());
			calendar.add(Calendar.DATE, -1);
			taskDay = dataManager.getTaskDay(calendar.getTime());

			taskMorning = dataManager.getTaskCard(taskDay.getMorningTaskCard());
			// Cover images are chosen using the user's program day count minus one.
			int daysOfProgram = DataManager.getInstance(ctx).getUserInfo().getDaysOfProgram() - 1;

			if (taskMorning != null) {
				layMorning.setVisibility(View.VISIBLE);
				// Titles are upper-cased before HTML parsing, and subtitles are parsed as they
				// are.
				txTitleM.setText(Html.fromHtml(taskMorning.getTitle().toUpperCase()));
				txSubtitleM.setText(Html.fromHtml(taskMorning.getSubtitle()));
				if (taskMorning.getCoverImage(daysOfProgram) != null)
					imageUtils.displayImage(imTaskM, taskMorning.getCoverImage(daysOfProgram));
				toggleDoneM.setChecked(dataManager.isTaskDone(taskDay.getDate(), taskMorning.getType()));
			} else {
				layMorning.setVisibility(View.GONE);
			}

			// The evening card follows the same steps as the morning card. Each half is hidden on
			// its own when its task card is not found.
			taskEvening = dataManager.getTaskCard(taskDay.getEveningTaskCard());
			if (taskEvening != null) {
				layEvening.setVisibility(View.VISIBLE);
				txTitleE.setText(Html.fromHtml(taskEvening.getTitle().toUpperCase()));
				txSubtitleE.setText(Html.fromHtml(taskEvening.getSubtitle()));
				if (taskEvening.getCoverImage(daysOfProgram) != null) {
					imageUtils.displayImage(imTaskE, taskEvening.getCoverImage(daysOfProgram));
					imTaskE.setCenter(taskEvening.getCoverCenterX(), taskEvening.getCoverCenterY());
				}
				toggleDoneE.setChecked(dataManager.isTaskDone(taskDay.getDate(), taskEvening.getType()));
			} else {
				layEvening.setVisibility(View.GONE);
			}
		}
	}
}
