/*
 * Robolectric tests of task 1100's product list and the AddTaskProduct editor. quantitiesOnServer
 * renders each tasks/productrequirements record of that task as "name quantity", so what the list
 * shows can be compared with what was saved. The first test adds a product picked in ProductsList
 * and then raises an existing row's quantity. The others check the two save refusals: no product
 * picked, and a quantity of zero, including a fractional quantity stepped down past zero.
 */
package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.activities.ProductsList;
import com.zalrafen.driviantasks.api.products.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TaskProductsListTest extends StandInTestBase {

    private static AddTaskProduct openAdd(TaskProductsList products) {
        tapMenu(products, R.id.actionAdd);
        return next(products, AddTaskProduct.class);
    }

    /**
     * Every product requirement of task 1100, in server order, rendered as name and quantity.
     */
    private List<Object> quantitiesOnServer() {
        return server.collection("tasks/productrequirements").stream()
                .filter(p -> String.valueOf(p.get("resource_uri")).contains("/tasks/1100/"))
                .map(p -> p.get("name") + " " + p.get("quantity")).collect(Collectors.toList());
    }

    @Test
    public void addsAProductPickedInProductsListAndChangesOne() {
        TaskProductsList products = openSummary(openTask(1100), R.id.productInfoFragment, TaskProductsList.class);
        ListView list = products.findViewById(R.id.listView);
        // Rows alternate between the name and the quantity with its unit.
        assertEquals(List.of("Bottled water", "24.0 l"), texts(list));

        AddTaskProduct add = openAdd(products);
        pick(add, ProductsList.class, "Fresh bread");
        changeAndSave(add, 2);
        giveResultAndReload(products, add, list);
        assertEquals(List.of("Bottled water", "24.0 l", "Fresh bread", "2.0 un"), texts(list));

        clickRow(list, 0);
        AddTaskProduct edit = next(products, AddTaskProduct.class);
        changeAndSave(edit, 1);
        giveResultAndReload(products, edit, list);
        // The first row's quantity goes from 24.0 to 25.0, and the server then holds both products
        // with their new quantities.
        assertEquals(List.of("Bottled water", "25.0 l", "Fresh bread", "2.0 un"), texts(list));
        assertEquals(List.of("Bottled water 25.0", "Fresh bread 2.0"), quantitiesOnServer());
    }

    @Test
    public void savingNeedsAProductAndAQuantity() {
        AddTaskProduct add = openAdd(openSummary(openTask(1100), R.id.productInfoFragment, TaskProductsList.class));
        // With no product picked, the product-required dialog appears before the quantity is
        // checked.
        changeAndSave(add, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.product_required), dialog.getContentView().getText().toString());

        pick(add, ProductsList.class, "Fresh bread");
        changeAndSave(add, 0);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Once a product is picked, a quantity of 0 is refused with this fixed message.
        assertEquals("Quantidade não pode ser 0", dialog.getContentView().getText().toString());
        assertFalse(add.isFinishing());
        // Neither refusal saved anything: the server still has only the original product.
        assertEquals(List.of("Bottled water 24.0"), quantitiesOnServer());
    }

    @Test
    public void minusStopsAtZeroForAFractionalQuantity() {
        // The product has no server record, as for a task that is being created.
        Product water = new Product();
        water.setQuantity(2.5f);
        // As TaskProductsList hands over a product of a task that is being created.
        Intent intent = new Intent(context, AddTaskProduct.class).putExtra("productToEdit", water);
        AddTaskProduct edit = Robolectric.buildActivity(AddTaskProduct.class, intent).setup().get();
        // Three steps down from 2.5, per the test's name, end at zero rather than below it, so
        // saving meets the zero-quantity refusal.
        changeAndSave(edit, -3);
        assertEquals("Quantidade não pode ser 0", lastMessage());
        assertFalse(edit.isFinishing());
    }
}
