package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.app.sdk.model.customer.Address2;
import com.jd.jdsports.callbacks.ItemSelectListener;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;

import java.util.List;

/**
 * Adapter to hold addresses displayed in the address manager list. The radio button
 * of the primary address is checked; the primary address cannot be deleted.
 */
public class AddressListAdapter extends RecyclerView.Adapter {

    private ItemSelectListener listener;
    private List<Address2> addresses;
    private boolean selectable;
    private Context context;

    // Interface methods which bind the view from the holder and create a new view and holder

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        AddressManagerHolder holder = (AddressManagerHolder) viewHolder;
        bindAddress(holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createAddressHolder(viewGroup, i);
    }

    public AddressListAdapter(List<Address2> addresses,
                              ItemSelectListener listener,
                              boolean selectable, Context context) {
        this.addresses = addresses;
        this.listener = listener;
        this.selectable = selectable;
        this.context = context;
    }


    /**
     * Inflates an address list item and wraps it in a holder.
     *
     * @param viewGroup the parent view group
     * @param viewType the view type
     * @return the new holder
     */
    public AddressManagerHolder createAddressHolder(ViewGroup viewGroup, int viewType) {
        View view;
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.address_manager_list_item, viewGroup, false);
        return new AddressManagerHolder(view, selectable);
    }

    /**
     * Binds one address. The radio is checked only for the primary address, the selection and
     * delete listeners are set, and the address text is built over several lines.
     */
    public void bindAddress(AddressManagerHolder holder, final int position) {
        final Address2 address = addresses.get(position);
        StringBuilder addressString = new StringBuilder();

        // The previous row's listener goes first, so setting the state below reports nothing.
        holder.radio.setOnCheckedChangeListener(null);
        if (address.isPrimaryAddress()) {
            holder.radio.setChecked(true);
        } else {
            holder.radio.setChecked(false);
        }

        // Only a change to checked is reported, and unchecking is ignored. position is captured at
        // bind time, so after an insert or removal the row must be rebound to report its current
        // index.
        holder.radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    listener.onPrimaryAddressSelected(position);
                }
            }
        });

        holder.nameView.setText(address.getFirstName() + " " + address.getLastName());
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The primary address cannot be deleted.
                if (address.isPrimaryAddress()) {
                    // The primary address is never passed on for deletion. The listener gets the
                    // message with false instead.
                    listener.onAddressMessage(context.getResources().getString(R.string.address_manager_cannot_delete_primary), false);
                } else {
                    // A non-primary address reports its bind-time position for deletion.
                    listener.onDeleteAddressClicked(position);
                }
            }
        });


        // Lines are separated by newlines and the empty address2 and county are left out, e.g.
        // address1, town, postcode and country on four lines. getAddress2 and getCounty must not
        // return null, or isEmpty throws.
        addressString.append(address.getAddress1() + "\n");
        if (!address.getAddress2().isEmpty()) {
            addressString.append(address.getAddress2() + "\n");
        }
        addressString.append(address.getTown() + "\n");
        if (!address.getCounty().isEmpty()) {
            addressString.append(address.getCounty() + "\n");
        }
        addressString.append(address.getPostcode() + "\n");
        addressString.append(address.getCountry());

        holder.addressView.setText(addressString.toString());

    }


    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * This class describes the views of an item of our recycler view
     */
    public static class AddressManagerHolder extends RecyclerView.ViewHolder {
        private RadioButton radio;
        private CustomTextView nameView;
        private CustomTextView addressView;
        private CustomTextView deleteButton;

        public AddressManagerHolder(View itemView, boolean selectable) {
            super(itemView);

            radio = (RadioButton) itemView.findViewById(R.id.address_card_selection);
            nameView = (CustomTextView) itemView.findViewById(R.id.address_card_name);
            addressView = (CustomTextView) itemView.findViewById(R.id.address_card_delivery_address_text);

            deleteButton = (CustomTextView) itemView.findViewById(R.id.address_manager_address_delete_button);
        }
    }
}
