/*
 * Offers a bottom sheet from which the user picks an attachment source: gallery, camera or, in
 * pick mode 2, a document. Each source button builds an intent, starts it through the hosting
 * activity with its own request code and then dismisses the sheet. Because the activity starts the
 * intent, the result arrives in that activity's onActivityResult rather than in this sheet. The
 * mode arrives through the constructor and is read back from the arguments in onCreate, before
 * onCreateView binds the views.
 */
package app.dailyprices;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalromex.R;

import imagepicker.ImagePicker;

public class AttachSheet extends BottomSheetDialogFragment {
    /**
     * 1 is the value the no-argument constructor leaves. Only 2 changes the inflated layout; any
     * other value leaves it as inflated.
     */
    private int pickMode = 1;
    
    private LinearLayout pickPhotoButton;
    private LinearLayout pickCameraButton;
    private LinearLayout pickFileButton;
    private LinearLayout cancelButton;
    private TextView titleText;
    private View rootView;

    public AttachSheet(){
    }

    public AttachSheet(int pickMode){
        this.pickMode = pickMode;
        // Kept in the arguments as well, so a sheet that the system re-creates keeps its mode.
        Bundle arguments = new Bundle();
        arguments.putInt("pickMode", pickMode);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the no-argument constructor there are no arguments, so the field keeps its default
        // of 1.
        if (getArguments() != null){
            pickMode = getArguments().getInt("pickMode");
        }
    }

    /**
     * Called from onCreateView, after onCreate has restored pickMode, so the mode check below sees
     * the final value. Listeners are attached last, once every view field is set.
     */
    private void bindViews(View rootView){
        titleText = rootView.findViewById(R.id.tetSaTitle);

        pickPhotoButton = rootView.findViewById(R.id.layoutSaPhoto);
        pickCameraButton = rootView.findViewById(R.id.layoutSaCamera);
        pickFileButton = rootView.findViewById(R.id.layoutSaFile);
        cancelButton = rootView.findViewById(R.id.layoutSaCancel);

        if (pickMode == 2){
            titleText.setText("انتخاب فایل از");
            pickFileButton.setVisibility(View.VISIBLE);
        }

        setListeners();
    }

    private void setListeners(){
        pickPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 4 marks a gallery pick, while the camera uses 3 and the document
                // chooser 5, so the activity can tell the three results apart.
                Intent intent = ImagePicker.companion.create(getActivity()).useGallery().createIntent();
                getActivity().startActivityForResult(intent, 4);
                dismiss();
            }
        });
        pickCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = ImagePicker.companion.create(getActivity()).useCamera().createIntent();
                getActivity().startActivityForResult(intent, 3);
                dismiss();
            }
        });
        pickFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] mimeTypes =
                        {
                                "application/msword",
                                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                "application/pdf"
                        };
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // CATEGORY_OPENABLE limits the offer to content that can be opened as a stream.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The wildcard type combined with EXTRA_MIME_TYPES lets the picker limit the
                // choice to the Word and PDF types listed above, which a single setType value
                // could not express.
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                getActivity().startActivityForResult(Intent.createChooser(intent, "ChooseFile"),
                        5);
                dismiss();

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_attachment_sheet, container, false);
        bindViews(rootView);
        return rootView;
    }
}
