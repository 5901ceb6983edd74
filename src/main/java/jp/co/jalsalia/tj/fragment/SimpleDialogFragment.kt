/*
 * Shows a one- or two-button alert whose texts, cancelability, request code and an optional extra
 * Bundle are all carried in the fragment arguments, so they survive the fragment being recreated.
 * Callers build it through Builder, which fills the arguments and shows it from either an activity
 * or a fragment. When attached, the dialog looks for a Callback in its parent fragment, target
 * fragment or activity. Button presses and cancels are then reported there with the request code,
 * and the reference is dropped again on detach.
 */
package jp.co.jalsalia.tj.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

class SimpleDialogFragment : DialogFragment() {

    /**
     * Implemented by whichever host should hear the result; every method receives the request
     * code, so one host can tell several dialogs apart.
     */
    interface Callback {
        fun onDialogPositive(requestCode: Int, param: Bundle?)
        fun onDialogNegative(requestCode: Int)
        fun onDialogCancel(requestCode: Int)
    }

    private var mCallback: Callback? = null

    /**
     * The order matters: a parent fragment that implements Callback wins; otherwise any target
     * fragment is taken, and if it does not implement Callback no callback is kept at all, since
     * the activity is only tried when there is no target.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val callback = when {
            parentFragment is Callback -> parentFragment
            targetFragment != null -> targetFragment
            else -> activity
        }
        if (callback is Callback) {
            mCallback = callback
        }
    }

    override fun onDetach() {
        // Cleared so a dialog outliving its host keeps no reference to it; later clicks or cancels
        // are then silently not reported.
        super.onDetach()
        mCallback = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is dismissed first, then the host receives the extra Bundle, which is null
        // when the Builder was given none.
        val positiveListener = DialogInterface.OnClickListener { _, _ ->
            dismiss()
            mCallback?.onDialogPositive(requestCode, arguments?.getBundle(KEY_PARAM))
        }
        val negativeListener = DialogInterface.OnClickListener { _, _ ->
            dismiss()
            mCallback?.onDialogNegative(requestCode)
        }

        val builder = AlertDialog.Builder(activity)

        val title = arguments?.getString(KEY_TITLE)
        val message = arguments?.getString(KEY_MESSAGE)
        val positive = arguments?.getString(KEY_POSITIVE)
        val negative = arguments?.getString(KEY_NEGATIVE)
        // Missing arguments or a missing key both leave the dialog non-cancelable.
        val isCancelable = arguments?.getBoolean(KEY_CANCELABLE, false) ?: false

        // Builder.show always writes these keys, so an unset text is stored as null and simply
        // skipped here.
        if (title != null) {
            builder.setTitle(title)
        }

        if (message != null) {
            builder.setMessage(message)
        }

        // A positive button always exists; without text it uses the platform's OK label.
        if (positive != null) {
            builder.setPositiveButton(positive, positiveListener)
        } else {
            builder.setPositiveButton(android.R.string.ok, positiveListener)
        }

        // The negative button appears only when text was given, so a Builder without negative(...)
        // yields a single-button dialog.
        if (negative != null) {
            builder.setNegativeButton(negative, negativeListener)
        }
        // Set on the fragment rather than the builder, so back presses and outside taps follow the
        // stored flag.
        setCancelable(isCancelable)

        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Only reached when cancelable; button presses report through their listeners instead.
        mCallback?.onDialogCancel(requestCode)
    }

    // Shown from an activity the code is kept in the arguments; otherwise the target request code is used.
    private val requestCode: Int
        get() {
            // With no arguments at all, the target fragment's code is the only source.
            val arguments = arguments ?: return targetRequestCode
            return if (arguments.containsKey(KEY_REQUEST)) {
                arguments.getInt(KEY_REQUEST)
            } else {
                targetRequestCode
            }
        }

    /**
     * Setters can be called in any order and only take effect in show, which copies them into a
     * fresh fragment.
     */
    class Builder {
        private val mActivity: AppCompatActivity?
        private val mFragment: Fragment?
        private var mRequestCode = 0

        private var mTitle: String? = null
        private var mMessage: String? = null
        private var mPositive: String? = null
        private var mNegative: String? = null
        private var mCancelable = false
        private var mParam: Bundle? = null

        /**
         * Exactly one of mActivity and mFragment is non-null, chosen by the constructor.
         */
        constructor(activity: AppCompatActivity) {
            mActivity = activity
            mFragment = null
        }

        constructor(fragment: Fragment) {
            mActivity = null
            mFragment = fragment
        }

        fun title(text: String?): Builder {
            mTitle = text
            return this
        }

        /**
         * Resource overloads resolve text immediately through context, so a fragment-based Builder
         * needs its fragment attached at this point.
         */
        fun title(@StringRes res: Int): Builder {
            return title(context.getString(res))
        }

        fun message(text: String?): Builder {
            mMessage = text
            return this
        }

        fun message(@StringRes res: Int): Builder {
            return message(context.getString(res))
        }

        fun positive(text: String?): Builder {
            mPositive = text
            return this
        }

        fun positive(@StringRes res: Int): Builder {
            return positive(context.getString(res))
        }

        fun negative(text: String?): Builder {
            mNegative = text
            return this
        }

        fun negative(@StringRes res: Int): Builder {
            return negative(context.getString(res))
        }

        fun cancelable(available: Boolean): Builder {
            mCancelable = available
            return this
        }

        fun requestCode(requestCode: Int): Builder {
            mRequestCode = requestCode
            return this
        }

        fun param(param: Bundle?): Builder {
            mParam = param
            return this
        }

        /**
         * requireContext throws when the fragment has no context.
         */
        private val context: Context
            get() = mActivity ?: mFragment!!.requireContext()

        fun show() {
            val args = Bundle()
            args.putString(KEY_TITLE, mTitle)
            args.putString(KEY_MESSAGE, mMessage)
            args.putString(KEY_POSITIVE, mPositive)
            args.putString(KEY_NEGATIVE, mNegative)
            args.putBoolean(KEY_CANCELABLE, mCancelable)

            // Omitted when null, so getBundle later returns null.
            if (mParam != null) {
                args.putBundle(KEY_PARAM, mParam)
            }

            val dialog = SimpleDialogFragment()
            // A fragment host receives the code through setTargetFragment, for example
            // requestCode(3) gives targetRequestCode 3. An activity host gets it stored under
            // KEY_REQUEST, which the requestCode getter reads first.
            if (mFragment != null) {
                dialog.setTargetFragment(mFragment, mRequestCode)
            } else {
                args.putInt(KEY_REQUEST, mRequestCode)
            }
            dialog.arguments = args

            val name = SimpleDialogFragment::class.java.simpleName
            // A fragment host shows the dialog on its own parent fragment manager, next to itself.
            // All dialogs share the class name as tag.
            if (mFragment != null) {
                if (mFragment.parentFragmentManager != null) {
                    dialog.show(mFragment.parentFragmentManager, name)
                }
            } else if (mActivity != null) {
                dialog.show(mActivity.supportFragmentManager, name)
            } else {
                Log.e(TAG, "No activity, no fragment")
            }
        }
    }

    companion object {
        /**
         * Used as the log tag when show has no host.
         */
        val TAG: String = SimpleDialogFragment::class.java.simpleName

        private const val KEY_REQUEST = "request"
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_POSITIVE = "positive"
        private const val KEY_NEGATIVE = "negative"
        private const val KEY_CANCELABLE = "cancelable"
        private const val KEY_PARAM = "param"
    }
}
