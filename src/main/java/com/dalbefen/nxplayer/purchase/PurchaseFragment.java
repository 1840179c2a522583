/*
 * Shows a purchase screen listing three in-app products with their prices, a free-trial checkbox
 * and a pay button, and connects it to Google Play Billing through BillingManager.
 * onActivityCreated builds the adapter first and then the BillingManager with an UpdateListener.
 * Once billing setup finishes, querySkuDetails fills in prices and refreshes the list. Purchase
 * updates write entitlement flags into PreferencesHandler, and every redraw rechecks purchase and
 * trial state through FeatureLock. onResume queries purchases again whenever the billing client
 * reports OK.
 */
package com.dalbefen.nxplayer.purchase;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FeatureLock;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class PurchaseFragment extends Fragment {
	private ListView mListView;
	private PurchaseAdapter mAdapter;
	private BillingManager mBillingManager;
	
	public static PurchaseFragment newInstance() {
		return new PurchaseFragment();
	}
	
	/**
	 * Maps each product row's feature id to a sku through BillingUtils and copies the store price
	 * onto the matching row, but only for purchasable rows. A non-OK response, a null list or an
	 * empty list leaves every price unchanged, so those rows keep a disabled pay button.
	 */
	private void querySkuDetails() {
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, 
        		BillingUtils.getSkuList(),
        		new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
					if ( responseCode == BillingClient.BillingResponse.OK ) {
						if ( skuDetailsList != null && skuDetailsList.size() > 0) {
							for ( SkuDetails details : skuDetailsList ) {
								// Rows with no sku id are skipped, and the inner loop stops at the
								// first row whose sku matches the returned details.
								for ( ProductItem item : mAdapter.mProductList ) {
									String skuId = BillingUtils.getSkuId(item.mPreferenceFeatureId);
									if ( skuId == null ) 
										continue;
									if ( skuId.equals(details.getSku()) ) {
										if ( item.mPurchasable )
											item.mPrice = details.getPrice();
										break;
									}	
								}
							}
							// The redraw lets getViewForBilling see the now non-empty price text
							// and enable the pay button.
							mAdapter.notifyDataSetChanged();
						}
					}
				}
        });
	}	
	
	/**
	 * Receives billing callbacks from BillingManager and translates them into price queries and
	 * preference updates for this screen.
	 */
	private class UpdateListener implements BillingManager.BillingUpdatesListener {

		public UpdateListener() {
		}

		@Override
		public void onBillingClientSetupFinished() {
			// Prices are queried only here because the sku query needs a billing client that has
			// finished setup.
			querySkuDetails();		
		}

		@Override
		public void onConsumeFinished(String token, int code) {
		}

		@Override
		public void onPurchasesUpdated(List<Purchase> purchases) {
			// These flags record whether this update contained a qualifying purchase, so the
			// checks below can clear stale preferences.
			boolean billingAdFree = false, billingUnlockFeatures = false, billingCasting = false;
            if (purchases!=null && purchases.size()>0) {
                for (Purchase purchase : purchases) {
                    // Owning any one of these six sku strings sets all three billing preferences
                    // and all three flags at once. Unrelated skus change nothing.
                    if (purchase.getSku().equals("nxplayer.adfree") ||
                    		purchase.getSku().equals("nxplayer.unlockfeatures") || 
                    		purchase.getSku().equals("nxplayer.castandsharing") ||
                    		purchase.getSku().equals("nxplayer.audioeffect") ||
                    		purchase.getSku().equals("nxplayer.videoplayerextension") ||
                    		purchase.getSku().equals("nxplayer.captionstyle")) {
                    	PreferencesHandler.putBoolean(getContext(), "billing.adfree", true);
                    	PreferencesHandler.putBoolean(getContext(), "billing.unlockfeatures", true);
                    	PreferencesHandler.putBoolean(getContext(), "billing.castandsharingextension", true);
                    	billingAdFree = true;
                    	billingUnlockFeatures = true;
                    	billingCasting = true;
                    } 
                }

                // The list is redrawn only when there were purchases. With a null or empty list
                // the rows are not refreshed here.
                mAdapter.notifyDataSetChanged();               
            }

            // If no qualifying purchase was seen, including when the list is null or empty, a
            // stored true flag is reset to false. The preferences therefore mirror the latest
            // purchase list: an update holding only an unrelated sku clears all three.
            if ( !billingAdFree && PreferencesHandler.getBoolean(getContext(), "billing.adfree", false) ) {
            	PreferencesHandler.putBoolean(getContext(), "billing.adfree", false);
            }     
            if ( !billingUnlockFeatures && PreferencesHandler.getBoolean(getContext(), "billing.unlockfeatures", false) ) {
            	PreferencesHandler.putBoolean(getContext(), "billing.unlockfeatures", false);
            }
            if ( !billingCasting && PreferencesHandler.getBoolean(getActivity(), "billing.castandsharingextension", false) ) {
            	PreferencesHandler.putBoolean(getActivity(), "billing.castandsharingextension", false);
            }		
		}
    }	
	
	/**
	 * Backs the list with a fixed set of three rows. The first row has an expand button, and the
	 * other two are created with a reference to it.
	 */
	private class PurchaseAdapter extends BaseAdapter {
		private Context mContext;
		private List<ProductItem> mProductList;
	
		/**
		 * When collapsed, getCount subtracts mHideCount from the list size. With three rows that
		 * gives 3 - 2 = 1, so only the first row is shown. This relies on the hidden rows being
		 * the last ones added.
		 */
		private boolean mHideSubItems = false;
		private int mHideCount = 2;
		
		class ViewHolderBilling {
			int position;
			LinearLayout layoutContainer, layoutSpace;
			ImageView imageView, imagePayment;
			TextView textViewName, textViewDesc, textViewPrice;
			ImageButton buttonMore;
			Button buttonPay;
			CheckBox checkboxTrial;
		}
	
		/**
		 * The same first item object is passed when building the second and third rows. Their
		 * visibility later follows that item's mShowChildren.
		 */
		PurchaseAdapter(Context context) {
			mContext = context;
			mProductList = new ArrayList<ProductItem>();
			ProductItem item = ProductItem.createBillingItem(PurchaseFragment.this.getString(R.string.good_unlockfeatures_title), R.drawable.ic_menu_unlock,
					PurchaseFragment.this.getString(R.string.good_unlockfeatures_desc), "billing.unlockfeatures", true, false, null, true);
			mProductList.add(item);
			mProductList.add(ProductItem.createBillingItem(PurchaseFragment.this.getString(R.string.good_removead_title), R.drawable.ic_menu_adfree,
					PurchaseFragment.this.getString(R.string.good_removead_desc), "billing.adfree", false, true, item, false));
			mProductList.add(ProductItem.createBillingItem(PurchaseFragment.this.getString(R.string.good_castandsharingextension_title), R.drawable.ic_menu_network_sharing, 
					PurchaseFragment.this.getString(R.string.good_castandsharingextension_desc), "billing.castandsharingextension", false, true, item, false));
		}
	
		/**
		 * Reuses a recycled row through the holder stored in its tag. It then rebinds every
		 * widget, because a recycled view still carries text, visibility and listeners from
		 * whichever row last used it.
		 */
		private View getViewForBilling(int position, View convertView, ViewGroup parent) {
			final ProductItem item = getItem(position);
			ViewHolderBilling viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_purchase_billing_item, parent, false);
				viewHolder = new ViewHolderBilling();
				viewHolder.position = position;
				viewHolder.layoutContainer = (LinearLayout)convertView.findViewById(R.id.container);
				viewHolder.layoutSpace = (LinearLayout)convertView.findViewById(R.id.layout_space);
				viewHolder.imageView = (ImageView)convertView.findViewById(R.id.image_view);
				viewHolder.imagePayment = (ImageView)convertView.findViewById(R.id.image_payment);
				viewHolder.textViewName = (TextView)convertView.findViewById(R.id.text_name);
				viewHolder.textViewDesc = (TextView)convertView.findViewById(R.id.text_itemdesc);
				viewHolder.textViewPrice = (TextView)convertView.findViewById(R.id.text_price);
				viewHolder.buttonPay = (Button)convertView.findViewById(R.id.button_billing);
				viewHolder.checkboxTrial = (CheckBox)convertView.findViewById(R.id.checkbox_trial);
				viewHolder.buttonMore = (ImageButton)convertView.findViewById(R.id.button_more);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderBilling)convertView.getTag();
			}
			
			viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.imageView.setImageResource(item.mOverviewIconRes);
			viewHolder.textViewName.setText(item.mName);
			viewHolder.textViewPrice.setText(item.mPrice);
			viewHolder.textViewDesc.setText(item.mDesc);
			// The trial checkbox shows the remaining duration from FeatureLock. It stays enabled
			// and unchecked only until the trial has started.
			if ( item.mTriable ) {
				viewHolder.checkboxTrial.setText(getString(R.string.freetrial) +  " [" + 
						FeatureLock.getRemainedDurationDesc(getActivity(), item.mPreferenceFeatureId, true) + "]");
				viewHolder.checkboxTrial.setEnabled(!FeatureLock.isTrialStarted(getActivity(), item.mPreferenceFeatureId));
				viewHolder.checkboxTrial.setChecked(FeatureLock.isTrialStarted(getActivity(), item.mPreferenceFeatureId));
				viewHolder.checkboxTrial.setVisibility(View.VISIBLE);
			} else {
				viewHolder.checkboxTrial.setVisibility(View.GONE);		
			}
			if ( item.mPurchasable ) {
				// Theme type 0 selects the black icon variants, and any other theme selects the
				// default ones.
				if ( ThemeHelper.getThemeType(parent.getContext()) == 0 )
					viewHolder.imagePayment.setImageResource(R.drawable.ic_menu_payment_black);
				else {
					viewHolder.imagePayment.setImageResource(R.drawable.ic_menu_payment);
				}
			}
			if ( item.mHasChildren ) {
				viewHolder.buttonMore.setVisibility(View.VISIBLE);
				int iconResId;
				if ( ThemeHelper.getThemeType(parent.getContext()) == 0 )
					iconResId = item.mShowChildren ? R.drawable.ic_expand_less_black : R.drawable.ic_expand_more_black;
				else {
					iconResId = item.mShowChildren ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
				}
				viewHolder.buttonMore.setImageResource(iconResId);
				viewHolder.buttonMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						// Toggling flips the row's mShowChildren and sets mHideSubItems to its
						// inverse, so getCount and the child rows' visibility change together on
						// the redraw.
						item.mShowChildren = !item.mShowChildren;
						mHideSubItems = !item.mShowChildren;
						notifyDataSetChanged();
					}
				});
			} else {
				viewHolder.buttonMore.setVisibility(View.GONE);
			}
			// Child rows are indented through layoutSpace and hidden while their parent is
			// collapsed. Top-level rows are always visible and have no indent.
			if ( item.mParent != null ) {
				viewHolder.layoutSpace.setVisibility(View.VISIBLE);
				if ( item.mParent.mShowChildren )
					viewHolder.layoutContainer.setVisibility(View.VISIBLE);
				else {
					viewHolder.layoutContainer.setVisibility(View.GONE);
				}
			} else {
				viewHolder.layoutContainer.setVisibility(View.VISIBLE);
				viewHolder.layoutSpace.setVisibility(View.GONE);
			}
			// Once FeatureLock reports the feature as purchased, the button is disabled.
			// Purchasable rows read "purchased", while the others read "unlocked" with an unlock
			// icon.
			if ( FeatureLock.isPurchased(getActivity(), item.mPreferenceFeatureId) ) {
				viewHolder.buttonPay.setEnabled(false);
				if ( item.mPurchasable )
					viewHolder.buttonPay.setText(R.string.purchased);
				else {
					viewHolder.buttonPay.setText(R.string.unlocked);
					viewHolder.imagePayment.setImageResource(R.drawable.ic_unlock_grey);
				}
			} else {
				if ( item.mPurchasable ) {
					// An empty price means the sku details have not arrived yet, so payment stays
					// disabled until querySkuDetails fills it and redraws.
					if ( "".equals(viewHolder.textViewPrice.getText()) )
						viewHolder.buttonPay.setEnabled(false);
					else {
						viewHolder.buttonPay.setEnabled(true);
					}
					viewHolder.buttonPay.setText(R.string.payforit);
					viewHolder.buttonPay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Check if trial started
							if ( item.mHasChildren || FeatureLock.isTrialStarted(getContext(), item.mPreferenceFeatureId) ) {
								String skuId = BillingUtils.getSkuId(item.mPreferenceFeatureId);
								mBillingManager.initiatePurchaseFlow(skuId, BillingClient.SkuType.INAPP);
							} else {
								Toast.makeText(getContext(), 
										getString(R.string.tryfreetrialfirst), Toast.LENGTH_LONG).show();
							}
						}
					});
				} else {
					// A row that is neither purchased nor purchasable is shown as locked, with a
					// disabled button and a lock icon.
					viewHolder.buttonPay.setEnabled(false);
					viewHolder.buttonPay.setText(R.string.locked);
					viewHolder.imagePayment.setImageResource(R.drawable.ic_lock_grey);
				}
			}
			// The listener is attached only while the checkbox is enabled, and it reacts only to
			// checking. Starting the trial and redrawing then disables the box and updates its
			// duration text.
			if ( item.mTriable && viewHolder.checkboxTrial.isEnabled() ) {
				viewHolder.checkboxTrial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if ( isChecked ) {
							FeatureLock.startTrial(mContext, item.mPreferenceFeatureId);
							notifyDataSetChanged();
						}
					}
				});
			}
		
			return convertView;
		}	

		@Override
		public int getCount() {
			// Returns the reduced count while sub-items are hidden, which removes the trailing
			// child rows from the list.
			if ( mHideSubItems )
				return mProductList.size() - mHideCount;
			return mProductList.size();
		}

		@Override
		public ProductItem getItem(int position) {
			return mProductList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, because the product list never changes order or
			// size.
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getViewForBilling(position, convertView, parent);
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fm_purchase, container, false);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		mListView = (ListView)getView().findViewById(R.id.pc_listView);
		mAdapter = new PurchaseAdapter(getContext());
		mListView.setAdapter(mAdapter);
	
		// BillingManager is created after the adapter because its callbacks read mAdapter's
		// product list and call notifyDataSetChanged on it.
		mBillingManager = new BillingManager(getActivity(), new UpdateListener());		
	}

	@Override
	public void onDestroy() {	
		// The null check covers a fragment destroyed before onActivityCreated assigned the
		// manager.
		if ( mBillingManager != null )
			mBillingManager.destroy();
		super.onDestroy();		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Purchases are re-queried on resume only once the client reports OK. The results arrive
		// through UpdateListener.onPurchasesUpdated.
		if ( mBillingManager != null && 
				mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK ) {
			mBillingManager.queryPurchases();
		}
	}	
}
