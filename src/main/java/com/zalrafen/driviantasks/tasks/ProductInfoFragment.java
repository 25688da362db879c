/*
 * Shows the products of the current task as rows, each with a name on the left and the quantity
 * and unit on the right. onCreateView binds the layout, takes the task from the hosting
 * TaskActivity and starts a server request. The request callback stores the results in products
 * and calls fillView, which rebuilds the container from that field. When the fragment becomes
 * visible again after its view exists, it sends a fresh request. getProducts returns null until a
 * successful response has set the list.
 */
package com.zalrafen.driviantasks.tasks;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.products.Product;
import com.zalrafen.driviantasks.api.products.ProductListResponse;
import com.zalrafen.driviantasks.api.task.Task;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProductInfoFragment extends Fragment {
    /**
     * Holds the last list received from the server. A failure does not clear it, so a failed
     * refresh redraws the previous rows.
     */
    private List<Product> products;
    /**
     * Set in initialize from the host activity and read again by setUserVisibleHint for later
     * refreshes.
     */
    private Task task;

    /**
     * Null until onCreateView binds it; fillView skips drawing while it is null.
     */
    @BindView(R.id.productsLinearLayout)
    LinearLayout productsLinearLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_product_info, container, false);
        // Binding comes before initialize so that productsLinearLayout is already set when the
        // response reaches fillView.
        ButterKnife.bind(this, view);
        initialize();
        return view;
    }

    void initialize() {
        // The host activity must be a TaskActivity; any other activity makes this cast throw
        // ClassCastException.
        task = ((TaskActivity)getActivity()).getTask();
        getTaskProducts(task);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onCreateView there is no task yet; initialize loads the products then.
        if (isVisibleToUser && getView() != null) {
            getTaskProducts(task);
        }
    }

    public List<Product> getProducts() {
        return products;
    }

    /**
     * Shows a progress dialog and asks APIService for the products of the task's server id; on
     * either outcome it redraws the view and then dismisses the dialog. A null task throws
     * NullPointerException at getServerId before any request is sent.
     */
    public void getTaskProducts(Task task) {
        final MaterialDialog dialog = Utils.createProgressDialog(getActivity());
        APIService.getInstance(getActivity()).getTaskProducts(task.getServerId(),new Callback<ProductListResponse>() {
            @Override
            public void success(ProductListResponse productListResponse, Response response) {
                products = productListResponse.getResults();
                fillView();
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // products keeps its old value here, so the rows from the last success are drawn
                // again, or the dash row if there was none; no error is shown.
                fillView();
                Utils.dismissProgressDialog(dialog);
            }
        });
    }

    /**
     * Clears the container and adds one RelativeLayout row per product, or a single "-" row when
     * products is null or empty. It does nothing while the view is unbound or the fragment has no
     * activity, because the text views need the activity as their context.
     */
    private void fillView() {
        if (productsLinearLayout != null && getActivity() != null) {
            productsLinearLayout.removeAllViews();
            if(products != null && products.size() != 0) {
                for (int idx = 0; idx < products.size(); idx++) {
                    Product product = products.get(idx);
                    RelativeLayout layout = new RelativeLayout(getActivity());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                    layout.setLayoutParams(lp);
                    // The name aligns left and "quantity unit" aligns to the parent's right edge;
                    // a quantity of 5 with unit "kg" shows "5 kg".
                    layout.addView(createATextView(RelativeLayout.ALIGN_LEFT,product.getName()));
                    layout.addView(createATextView(RelativeLayout.ALIGN_PARENT_RIGHT,product.getQuantity()+" "+product.getUnit()));
                    productsLinearLayout.addView(layout);
                }
            } else {
                RelativeLayout layout = new RelativeLayout(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                layout.setLayoutParams(lp);
                layout.addView(createATextView(RelativeLayout.ALIGN_LEFT,"-"));
                productsLinearLayout.addView(layout);
            }
        }
    }

    /**
     * Builds a wrap-content TextView with the given RelativeLayout alignment rule, 18sp text in
     * the task text color and the Roboto Regular font. The typeface is loaded from assets on every
     * call, so each product row loads it twice.
     */
    private TextView createATextView(int alignment, String text) {
        TextView tw = new TextView(getActivity());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels (10 on the right and bottom), not dp, so the spacing changes
        // with screen density.
        lp.setMargins(0, 0, 10, 10);
        lp.addRule(alignment);
        tw.setLayoutParams(lp);
        tw.setText(text);
        tw.setTextColor(ContextCompat.getColor(getActivity(),R.color.current_task_dark_text));
        tw.setTextSize(18);
        tw.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Regular.ttf"));
        return tw;
    }
}
