/*
 * Displays one rightholder row: a type label plus type-dependent details, with the row click and
 * the edit and delete buttons forwarded to an interactor. The listeners are created once in the
 * constructor and read the fields that bind sets, so they always report the most recently bound
 * position and rightholder. Until the first bind the interactor is null and every click is
 * ignored.
 */
package com.jalvivia.yards.viewholder;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalvivia.yards.R;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;

public class RightholderViewHolder extends RecyclerView.ViewHolder {

    private AppCompatTextView mTextType;
    private AppCompatTextView mTextData;
    private AppCompatImageView mButtonEdit;
    private AppCompatImageView mButtonDelete;
    private RightholderDTO mRightholder;
    private int mPosition;
    private Interactor mInteractor;

    public RightholderViewHolder(View itemView) {
        super(itemView);
        mTextType = itemView.findViewById(R.id.textRightholderType);
        mTextData = itemView.findViewById(R.id.textRightholderData);
        mButtonEdit = itemView.findViewById(R.id.buttonRightholderEdit);
        mButtonDelete = itemView.findViewById(R.id.buttonRightholderDelete);
        // Listeners read mPosition, mRightholder and mInteractor when clicked, not when created,
        // so rebinding the holder needs no new listeners.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInteractor != null) {
                    mInteractor.clicks(mPosition, mRightholder, mInteractor);
                }
            }
        });
        mButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInteractor != null) {
                    mInteractor.edits(mPosition, mRightholder, mInteractor);
                }
            }
        });
        mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInteractor != null) {
                    mInteractor.deletes(mPosition, mRightholder, mInteractor);
                }
            }
        });
    }

    /**
     * The position, rightholder and interactor are stored first, so click listeners report the
     * values of the latest bind.
     */
    public void bind(int position, RightholderDTO rightholder, Interactor interactor) {
        mPosition = position;
        mRightholder = rightholder;
        mInteractor = interactor;

        // The detail line depends on the type: the address for RESIDENTS_MKD, the INN for
        // MUNICIPALITY, nothing for INDIVIDUAL, and a combined line for LEGAL.
        switch (rightholder.getType()) {
            case RESIDENTS_MKD:
                mTextType.setText(R.string.rightholders_type_residents_mkd);
                mTextData.setText(rightholder.getAddress());
                break;
            case MUNICIPALITY:
                mTextType.setText(R.string.rightholders_type_municipality);
                mTextData.setText(rightholder.getInn());
                break;
            case INDIVIDUAL:
                mTextType.setText(R.string.rightholders_type_individual);
                // Cleared explicitly so a recycled row does not keep the previous row's detail
                // text.
                mTextData.setText("");
                break;
            case LEGAL:
                mTextType.setText(R.string.rightholders_type_legal);
                // Example: name "N", INN "7700" and address "A" give the text "N, ИНН: 7700, A".
                mTextData.setText(String.format("%s, ИНН: %s, %s", rightholder.getName(), rightholder.getInn(), rightholder.getAddress()));
                break;
            default:
                break;
        }
    }

    /**
     * Each callback receives the position and rightholder from the latest bind, together with the
     * interactor that was bound.
     */
    public interface Interactor {

        void clicks(int position, RightholderDTO rightholder, Interactor interactor);

        void edits(int position, RightholderDTO rightholder, Interactor interactor);

        void deletes(int position, RightholderDTO rightholder, Interactor interactor);
    }
}
