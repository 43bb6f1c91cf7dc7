/*
 * Inflates the price list result layout and returns it as this fragment's view, with no data
 * loading, listeners or saved state.
 */
package app.dailyprices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalromex.R;

public class PlaceholderFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.price_list_result_layout, container, false);
    }
}
