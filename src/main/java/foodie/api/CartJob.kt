/*
 * Runs cart changes against the shopping-list API as background jobs. Companion helpers tag a
 * bundle of request extras with an operation key and schedule an immediate job under one tag.
 * onRunJob reads that key, strips it from the extras, and blocks on the matching API call so the
 * job's result reflects how the call ended. Product actions then report completion to CartUtil by
 * a task id. Recipe additions and cart clearing instead start a non-blocking shopping-list refresh
 * that stores the response and publishes it on RxBus.
 */
package foodie.api

import android.util.Log

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat

import foodie.apiresponses.cart.CartResponse
import foodie.cart.CartDataUtil
import foodie.cart.CartUtil
import foodie.util.FoodieApiUtil
import foodie.util.RxBus

import io.reactivex.schedulers.Schedulers

class CartJob :Job(){
    companion object {

        /**
         * Extras key that decides which branch onRunJob takes; its value is one of the operation
         * keys below.
         */
        val jobTypeKey = "job_type"
        val TAG = "cart_job_tag"

        val addToCartKey = "add_to_cart"
        val addToCartRecipeKey = "add_recipe_to_cart"

        val updateCartKey = "update_item"
        val addOrRemoveCartKey = "add_remove_item"
        val removeCartKey = "remove_item"
        val clearCartKey = "clear_cart"

        /**
         * Writes the operation key into the caller's own bundle, then schedules a job that starts
         * right away; each helper below follows the same pattern.
         */
        fun addRecipeItemJob (params : PersistableBundleCompat) {
            params.putString(jobTypeKey, addToCartRecipeKey)

            JobRequest.Builder(TAG).addExtras(params).startNow().build().schedule()

        }

        fun addCartItemJob (params : PersistableBundleCompat) {
            params.putString(jobTypeKey, addToCartKey)
            JobRequest.Builder(TAG).addExtras(params).startNow().build().schedule()

        }

        fun removeCartItemJob (params : PersistableBundleCompat) {
            params.putString(jobTypeKey, removeCartKey)
            JobRequest.Builder(TAG).addExtras(params).startNow().build().schedule()

        }

        fun updateCartItemJob (params : PersistableBundleCompat) {
            params.putString(jobTypeKey, updateCartKey)
            JobRequest.Builder(TAG).addExtras(params).startNow().build().schedule()

        }

        fun addOrRemoveCartItemJob (params : PersistableBundleCompat) {
            params.putString(jobTypeKey, addOrRemoveCartKey)
            JobRequest.Builder(TAG).addExtras(params).startNow().build().schedule()

        }

        /**
         * Needs no caller data, so it builds a fresh bundle that holds only the operation key.
         */
        fun clearCartJob () {
            var params = PersistableBundleCompat()
            params.putString(jobTypeKey, clearCartKey)


            JobRequest.Builder(TAG).addExtras(params).startNow().build().schedule()
        }

    }
    override fun onRunJob(params: Params): Result {

        val foodieApiUtil = FoodieApiUtil(context)
        // Stays FAILURE unless a success callback runs; a job type that matches no branch also
        // returns FAILURE.
        var result = Result.FAILURE
        if (params.extras.get(jobTypeKey) == addToCartRecipeKey){
            Log.d("debug-job", "Recipe Params "+params.extras.get("recipe"))

            // Removed so the API call receives only the caller's extras.
            params.extras.remove(jobTypeKey)

            // blockingSubscribe holds this job thread until the request finishes, so result is
            // settled before the return below.
            foodieApiUtil.addRecipe(params.extras)
                    .subscribeOn(Schedulers.io())
                    .blockingSubscribe({
                        result = Result.SUCCESS
                        this.refreshShoppingCart()


                    },{
                        Result.FAILURE

                    })
        }
        else if (params.extras.get(jobTypeKey) == addToCartKey) {
            Log.d("debug-job", "Params "+params.extras.get("ean"))
            params.extras.remove(jobTypeKey)
            foodieApiUtil.addShoppingListItem(params.extras)
                    .subscribeOn(Schedulers.io())
                    .blockingSubscribe({
                        result = Result.SUCCESS
                        // Runs on both success and error, so CartUtil is told about every product
                        // action whose request has ended.
                        onProductActionJobFinished()

                    },{
                        onProductActionJobFinished()
                        Result.FAILURE

                    })
        }
        else if (params.extras.get(jobTypeKey) == removeCartKey) {
            params.extras.remove(jobTypeKey)
            foodieApiUtil.removeShoppingListItem(params.extras)
                    .subscribeOn(Schedulers.io())
                    .blockingSubscribe({
                        result = Result.SUCCESS
                        onProductActionJobFinished()

                    },{
                        onProductActionJobFinished()
                        Result.FAILURE

                    })
        }
        else if (params.extras.get(jobTypeKey) == updateCartKey) {
            params.extras.remove(jobTypeKey)
            foodieApiUtil.updateShoppingListItem(params.extras)
                    .subscribeOn(Schedulers.io())
                    .blockingSubscribe({
                        result = Result.SUCCESS
                        onProductActionJobFinished()

                    },{
                        onProductActionJobFinished()
                        Result.FAILURE

                    })
        }
        else if (params.extras.get(jobTypeKey) == addOrRemoveCartKey) {
            params.extras.remove(jobTypeKey)
            foodieApiUtil.updateShoppingListItem(params.extras)
                    .subscribeOn(Schedulers.io())
                    .blockingSubscribe({
                        result = Result.SUCCESS
                        onProductActionJobFinished()

                    },{
                        onProductActionJobFinished()
                        Result.FAILURE

                    })
        }
        else if (params.extras.get(jobTypeKey) == clearCartKey) {
            // This branch sends no extras, so, unlike the others, it leaves the job type key in
            // place.
            foodieApiUtil.cartCreate
                    .subscribeOn(Schedulers.io())
                    .blockingSubscribe({
                        result = Result.SUCCESS
                        this.refreshShoppingCart()
                    },{
                        Result.FAILURE
                    })
        }


        // Every branch, and any unmatched job type, ends here, after its request has finished.
        return result


    }


    private fun onProductActionJobFinished (){
        // Reads the task id from the job's extras; if the id is missing, an empty string is passed
        // instead.
        CartUtil.onActionJobFinished(params.extras.getString("cart_action_task_uuid", "") )
    }

    private fun notifyRecipeResponse () {
        FoodieApiUtil(context).shoppingList
                .subscribeOn(Schedulers.io())
                .subscribe({

                    if (it.status == 200) {
                        RxBus.publish("recipe")

                    }

                })
        refreshShoppingCart()

    }

    /**
     * Subscribes without blocking, so onRunJob can return before this refresh completes; a failed
     * refresh is only logged.
     */
    fun refreshShoppingCart (){
        FoodieApiUtil(context).shoppingList

                .subscribeOn(Schedulers.io())
                .subscribe({
                    cartResponseCallback(it)

                }, {
                    Log.e("debug-job", "Shopping list refresh failed", it)
                })
    }

    fun cartResponseCallback (cartResponse : CartResponse){
        // The response is saved before it is published, so the stored cart already matches what
        // subscribers receive.
        CartDataUtil(context).saveCartResponse(cartResponse)

        RxBus.publish(cartResponse)
    }


}
