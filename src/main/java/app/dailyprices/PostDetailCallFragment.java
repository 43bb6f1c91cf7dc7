/*
 * A bottom sheet that lists a post's contact rows (two phone numbers and an email) plus an address
 * with share and copy actions, hiding each row whose value is empty. The constructors store the
 * values in fields and in the fragment arguments, and onCreate reads them back from those
 * arguments. onCreateView inflates the layout and hands it to bindViews, which fills the rows and
 * then attaches the click handlers. Tapping a phone row opens the dialer, the email row opens a
 * send chooser, and the share row sends the title and address. Those three dismiss the sheet,
 * while copy keeps it open.
 */
package app.dailyprices;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalromex.R;

import util.PriceFormatter;

public class PostDetailCallFragment extends BottomSheetDialogFragment {

    private LinearLayout shareRow;
    private LinearLayout copyRow;


    private TextView phoneOneText;
    private RelativeLayout phoneOneRow;
    private TextView phoneTwoText;
    private RelativeLayout emailRow;
    private RelativeLayout phoneTwoRow;
    private PriceFormatter formatter = new PriceFormatter();
    private String phoneOne = "";
    private String phoneTwo = "";
    private String email = "";
    private String address = "";
    private String title;
    private TextView emailText;
    private TextView addressText;
    private TextView centerLinkText;
    private View rootView;

    /**
     * The system uses this no-argument constructor when it re-creates the fragment, and the values
     * then come back through onCreate. Without arguments the fields keep their empty defaults and
     * title stays null, so every contact row and the address rows are hidden.
     */
    public PostDetailCallFragment() {
    }

    /**
     * Only the address and title are set here, so both phones and the email stay "" and bindViews
     * hides their rows.
     */
    public PostDetailCallFragment(String address, String title) {
        this.address = address;
        this.title = title;
        Log.e("PostDetailCallFragment", title);
        keepArguments();
    }

    /**
     * The title is left null here and is stored as null in the arguments.
     */
    public PostDetailCallFragment(String phoneOne, String phoneTwo, String email, String address) {
        this.phoneOne = phoneOne;
        this.phoneTwo = phoneTwo;
        this.email = email;
        this.address = address;
        keepArguments();
    }

    /**
     * The fields are kept in the arguments as well, so a sheet that the system re-creates shows
     * the same rows.
     */
    private void keepArguments() {
        Bundle arguments = new Bundle();
        arguments.putString("phoneOne", phoneOne);
        arguments.putString("phoneTwo", phoneTwo);
        arguments.putString("email", email);
        arguments.putString("address", address);
        arguments.putString("title", title);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so bindViews always sees the values restored from the
        // arguments. The arguments hold exactly what keepArguments stored.
        if (getArguments() != null) {
            phoneOne = getArguments().getString("phoneOne");
            phoneTwo = getArguments().getString("phoneTwo");
            email = getArguments().getString("email");
            address = getArguments().getString("address");
            title = getArguments().getString("title");
        }
    }

    private void bindViews(View view) {
        centerLinkText = view.findViewById(R.id.centerLinkText);
        phoneOneRow = view.findViewById(R.id.phoneOneRow);
        phoneOneText = view.findViewById(R.id.phoneOneText);
        phoneOneText.setText(formatter.format(phoneOne));
        phoneTwoRow = view.findViewById(R.id.phoneTwoRow);
        phoneTwoText = view.findViewById(R.id.phoneTwoText);

        // Each contact string must be non-null, because isEmpty is called on it directly. An empty
        // string hides the whole row instead of showing a blank number.
        if (phoneOne.isEmpty()) {
            phoneOneRow.setVisibility(View.GONE);
        } else {
            phoneOneText.setText(formatter.format(phoneOne));
        }

        if (phoneTwo.isEmpty()) {
            phoneTwoRow.setVisibility(View.GONE);
        } else {
            phoneTwoText.setText(formatter.format(phoneTwo));
        }

        emailRow = view.findViewById(R.id.emailRow);
        emailText = view.findViewById(R.id.emailText);
        if (email.isEmpty()) {
            emailRow.setVisibility(View.GONE);
        } else {
            emailText.setText(email);
        }

        addressText = view.findViewById(R.id.addressText);
        shareRow = view.findViewById(R.id.shareRow);
        copyRow = view.findViewById(R.id.copyRow);
        // When the address is empty, the address text and the share and copy rows are all hidden.
        // Their listeners are still attached, but hidden rows cannot be tapped.
        if (!address.isEmpty()) {
            addressText.setText(address);
            centerLinkText.setText("لینک مخصوص مرکز");
        } else {
            addressText.setVisibility(View.GONE);
            shareRow.setVisibility(View.GONE);
            copyRow.setVisibility(View.GONE);
        }

        // This runs last because the listeners use the row and text fields that are looked up
        // above.
        setClickListeners();
    }

    private void setClickListeners() {

        phoneOneRow.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // The raw phone value is used here, not the formatted text. ACTION_DIAL only opens the
            // dialer with the number filled in and does not place the call.
            intent.setData(Uri.parse("tel:" + phoneOne));
            startActivity(intent);
            dismiss();
        });

        phoneTwoRow.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneTwo));
            startActivity(intent);
            dismiss();
        });

        emailRow.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            String targetMail = email;
            // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in a
            // one-element array.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{targetMail});
            startActivity(Intent.createChooser(intent, "ارسال ایمیل"));
            dismiss();
        });

        shareRow.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // The shared text is a fixed prefix, then the title, then a line break, then the
            // address.
            intent.putExtra(Intent.EXTRA_TEXT, " مشاهده قیمت های روز " + title + " \n " + address);
            startActivity(Intent.createChooser(intent, "اشتراک گذاری آدرس با"));
            dismiss();
        });

        copyRow.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // This copies the text shown in addressText, which is the address set in bindViews.
            // The sheet stays open, so the toast appears over it.
            clipboard.setText(addressText.getText());
            Toast.makeText(getContext(), "لینک مرکز کپی شد.", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the dialog attaches the returned view itself.
        View inflate = layoutInflater.inflate(R.layout.post_detail_call_layout_2, viewGroup, false);
        rootView = inflate;
        bindViews(inflate);
        return rootView;
    }
}
