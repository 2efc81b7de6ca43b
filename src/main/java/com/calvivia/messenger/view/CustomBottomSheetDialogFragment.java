package com.calvivia.messenger.view;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvivia.messenger.R;

import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Sheet that lets the user take a photo or choose one from the gallery. The pickers are started for
 * the host activity, which receives the result in onActivityResult and dismisses this sheet.
 */
public class CustomBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private static final String TAG = "CustomBottomSheetDialog";

    public CustomBottomSheetDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_choose_photo, container, false);

        view.findViewById(R.id.takePhotoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyImage.openCamera(getActivity(), 0);
            }
        });
        view.findViewById(R.id.choosePhotoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyImage.openGallery(getActivity(), 0);
            }
        });
        return view;
    }
}
