/*
 * Shows payment methods in a RecyclerView, followed by one trailing add-method footer row, with a
 * checkbox on each method row in edit mode. Clicks go to a single OnPaymentItemClick listener. A
 * row tap reports the method found through a position tag, and a checkbox change reports the
 * method and its new state. A footer tap reports only that it happened. The owner replaces the
 * rows through updateMethodsList and switches edit mode with the ids to show as checked through
 * setEditMode; both redraw every row.
 */
package io.moj.mobile.android.motion.ui.payment.payment_list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod;
import io.moj.mobile.android.motion.util.CreditCardUtils;

import java.util.ArrayList;
import java.util.List;

class PaymentMethodsAdapter extends RecyclerView.Adapter implements View.OnClickListener{

  private static final int PAYMENT_METHOD_ITEM = 0;
  private static final int PAYMENT_ADD_FOOTER_ITEM = 1;
  /**
   * Rows added after the methods; the footer is always present, so an empty list still shows one
   * add row.
   */
  private static final int ADD_METHOD_COUNT = 1;

  private Context                                  context;
  private List<PaymentMethod>                      paymentMethodList = new ArrayList<>();
  private List<String>                             selectedIds = new ArrayList<>();
  private PaymentMethodsAdapter.OnPaymentItemClick onClickListener;
  private boolean                                  isEditMode;

  PaymentMethodsAdapter(Context context) {

    this.context = context;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // Stays null only for a type other than the two that getItemViewType returns.
    RecyclerView.ViewHolder holder = null;

    switch (viewType) {
      case PAYMENT_METHOD_ITEM:
        holder = new MethodViewHolder(LayoutInflater.from(context).inflate(
                R.layout.payment_method_item_layout, parent, false), context);
        break;
      case PAYMENT_ADD_FOOTER_ITEM:
        holder = new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout
                .payment_add_method_item_layout, parent, false));
        break;
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    int type = getItemViewType(position);

    if (type == PAYMENT_METHOD_ITEM) {
      PaymentMethod method = paymentMethodList.get(position);
      MethodViewHolder methodViewHolder = ((MethodViewHolder)holder);
      methodViewHolder.bind(method, isEditMode);
      // Stores the position on the view so the shared onClick can look up the method; it is set on
      // every bind because a recycled view shows a different position.
      methodViewHolder.itemView.setTag(R.id.tag_index, position);
      methodViewHolder.itemView.setOnClickListener(this);
    }

    if (type == PAYMENT_ADD_FOOTER_ITEM) {
      ((FooterViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (onClickListener != null) {
            onClickListener.onFooterClicked();
          }
        }
      });
    }

  }

  @Override
  public int getItemCount() {

    return paymentMethodList.size() + ADD_METHOD_COUNT;
  }

  @Override
  public int getItemViewType(int position) {

    // The last position is the footer: with three methods the count is 4, so position 3 is the
    // footer and positions 0 to 2 are methods.
    return ((position + 1) == getItemCount())
            ? PAYMENT_ADD_FOOTER_ITEM
            : PAYMENT_METHOD_ITEM;
  }

  @Override
  public void onClick(View v) {
    if (onClickListener != null) {
      // The tag is always present here, because this handler is attached only to method rows, and
      // those rows get the tag on the same bind.
      int position = (Integer)v.getTag(R.id.tag_index);
      PaymentMethod paymentMethod = paymentMethodList.get(position);
      onClickListener.onItemClicked(paymentMethod);
    }
  }

  /**
   * Copies the elements into the adapter's own list instead of keeping the caller's list object.
   */
  void updateMethodsList(List<PaymentMethod> list) {

    paymentMethodList.clear();
    paymentMethodList.addAll(list);
    notifyDataSetChanged();
  }

  /**
   * Keeps the caller's list object itself, so ids the caller later adds or removes are seen the
   * next time a row binds.
   */
  void setEditMode(boolean editmode, List<String> ids) {

    selectedIds = ids;
    isEditMode = editmode;
    notifyDataSetChanged();
  }

  public void setOnClickListener(PaymentMethodsAdapter.OnPaymentItemClick onClickListener) {

    this.onClickListener = onClickListener;
  }

  interface OnPaymentItemClick {

    void onItemClicked(PaymentMethod paymentMethod);

    void onCheckBoxClicked(PaymentMethod payment, boolean isChecked);

    void onFooterClicked();

  }

  private class MethodViewHolder extends RecyclerView.ViewHolder {

    private static final String CARD_DISPLAY_PREFIX_STRING = "**** ";
    private PaymentMethod method;
    private Context context;
    private CheckBox selectorCheckbox;
    private ImageView methodIcon;
    private TextView methodMark;
    private ImageView defaultCheckmarkIcon;

    MethodViewHolder(View itemView, Context context) {

      super(itemView);

      this.context = context;
      selectorCheckbox = (CheckBox)itemView.findViewById(R.id.selection_checkbox);
      methodIcon = (ImageView)itemView.findViewById(R.id.card_icon);
      methodMark = (TextView)itemView.findViewById(R.id.txt_card_number);
      defaultCheckmarkIcon = (ImageView)itemView.findViewById(R.id.default_checkmark);
    }

    public void bind(final PaymentMethod method, boolean isEditMode) {

      this.method = method;
      selectorCheckbox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

      // The listener is cleared before setChecked so that restoring a recycled row's state does
      // not report a change the user never made.
      selectorCheckbox.setOnCheckedChangeListener(null);
      selectorCheckbox.setChecked(selectedIds.contains(method.getId()));

      if (isEditMode) {
        // A listener is attached only in edit mode; otherwise the checkbox is hidden and stays
        // without a listener.
        selectorCheckbox.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            onClickListener.onCheckBoxClicked(method, isChecked);
          }
        });
      }

      methodMark.setText(hideCCNumber(method.getMaskedNumber()));
      methodIcon.setImageResource(CreditCardUtils.getCardImageResourceForNumber(method
              .getMaskedNumber()));
      // getItemCount includes the footer, so a count above 2 means at least two methods; with a
      // single method the default mark is hidden.
      defaultCheckmarkIcon.setVisibility(
              method.isDefault() && getItemCount() > 2
                      ? View.VISIBLE
                      : View.GONE);
    }

    /**
     * Keeps the last four characters after the prefix, so "xx1234" becomes "**** 1234"; the input
     * needs at least four characters.
     */
    private String hideCCNumber(String creditCardNum) {

      return CARD_DISPLAY_PREFIX_STRING
              + creditCardNum
              .substring(creditCardNum.length() - 4, creditCardNum.length());
    }

  }

  private class FooterViewHolder extends RecyclerView.ViewHolder {

    FooterViewHolder(View itemView) {

      super(itemView);

    }
  }
}
