/*
 * Maps integer result codes from the mip layer to localized strings. getRegisterErrorMessage and
 * getCallErrorMessage each map a single code. getActionErrorMessage first selects the action and
 * then the code within it, so the same code yields different text per action. Unknown codes and
 * actions fall back to their group's default string, so every call returns a message and never
 * null.
 */
package br.com.obroro.nomad.utils;

import android.content.Context;

import br.com.obroro.nomad.R;

public class MipUtil
{
    /**
     * Codes 3, 4, 5, 7 and 17 have specific text. Any other code, including one that only
     * getCallErrorMessage knows such as 8, gets mip_error_reg_default.
     */
    public static String getRegisterErrorMessage(Context ctx, int errorCode)
    {
        switch (errorCode)
        {
            // Code 3 maps to the same rd_password string here and in getCallErrorMessage.
            case 3:
                return ctx.getString(R.string.mip_error_rd_password);
            case 4:
                return ctx.getString(R.string.mip_error_reg_unauthorized);
            case 5:
                return ctx.getString(R.string.mip_error_reg_denied);
            case 7:
                return ctx.getString(R.string.mip_error_reg_impossible);
            case 17:
                return ctx.getString(R.string.mip_error_reg_blocked);
            default:
                return ctx.getString(R.string.mip_error_reg_default);
        }
    }

    /**
     * This covers codes 3 and 6 through 15. Case order has no effect, so 6, listed last, is still
     * matched.
     */
    public static String getCallErrorMessage(Context ctx, int errorCode)
    {
        switch (errorCode)
        {
            case 3:
                return ctx.getString(R.string.mip_error_rd_password);
            case 7:
                return ctx.getString(R.string.mip_error_call_impossible);
            case 8:
                return ctx.getString(R.string.mip_error_call_invalid_number);
            case 9:
                return ctx.getString(R.string.mip_error_call_element_off);
            case 10:
                return ctx.getString(R.string.mip_error_call_not_implemented);
            case 11:
                return ctx.getString(R.string.mip_error_call_operation_error);
            case 12:
                return ctx.getString(R.string.mip_error_call_busy);
            case 13:
                return ctx.getString(R.string.mip_error_call_internal_congestion);
            case 14:
                return ctx.getString(R.string.mip_error_call_done);
            case 15:
                return ctx.getString(R.string.mip_error_call_try_again);
            case 6:
                return ctx.getString(R.string.mip_error_call_timed_out);
            default:
                return ctx.getString(R.string.mip_error_call_default);
        }
    }

    /**
     * action selects the message group: 2 for transfer, 0 for end call, 3 for start recording, 4
     * for stop recording and 5 for porter. Action 1 or any unlisted value returns
     * mip_error_default whatever errorCode is.
     */
    public static String getActionErrorMessage(Context ctx, int action, int errorCode)
    {
        String errorMessage;

        switch (action)
        {
            // Within each action group code 0 maps to an _ok string, so the result can report
            // success as well as failure.
            case 2: // Transfer
            {
                switch (errorCode)
                {
                    case 7:
                        errorMessage = ctx.getString(R.string.mip_error_act_transfer_impossible);
                        break;
                    case 0:
                        errorMessage = ctx.getString(R.string.mip_error_act_transfer_ok);
                        break;
                    case 6:
                        errorMessage = ctx.getString(R.string.mip_error_act_transfer_timed_out);
                        break;
                    default:
                        errorMessage = ctx.getString(R.string.mip_error_act_transfer_default);
                }
            }
            break;

            case 0: // End call
            {
                switch (errorCode)
                {
                    case 7:
                        errorMessage = ctx.getString(R.string.mip_error_act_end_call_impossible);
                        break;
                    case 0:
                        errorMessage = ctx.getString(R.string.mip_error_act_end_call_ok);
                        break;
                    case 6:
                        errorMessage = ctx.getString(R.string.mip_error_act_end_call_timed_out);
                        break;
                    default:
                        errorMessage = ctx.getString(R.string.mip_error_act_end_call_default);
                }
            }
            break;

            case 3: // Start recording
            {
                switch (errorCode)
                {
                    // For start recording, code 14 maps to a "done" string, the same code
                    // getCallErrorMessage maps to mip_error_call_done.
                    case 14:
                        errorMessage = ctx.getString(R.string.mip_error_act_start_recording_done);
                        break;
                    case 0:
                        errorMessage = ctx.getString(R.string.mip_error_act_start_recording_ok);
                        break;
                    case 6:
                        errorMessage = ctx.getString(R.string.mip_error_act_start_recording_timed_out);
                        break;
                    default:
                        errorMessage = ctx.getString(R.string.mip_error_act_start_recording_default);
                }
            }
            break;

            case 4: // Stop recording
            {
                // Stop recording has specific text only for codes 0 and 6, so codes such as 7 get
                // its default string.
                switch (errorCode)
                {
                    case 0:
                        errorMessage = ctx.getString(R.string.mip_error_act_stop_recording_ok);
                        break;
                    case 6:
                        errorMessage = ctx.getString(R.string.mip_error_act_stop_recording_timed_out);
                        break;
                    default:
                        errorMessage = ctx.getString(R.string.mip_error_act_stop_recording_default);
                }
            }
            break;

            case 5: // Porter
            {
                // The porter group uses codes 12, 18 and 19 besides 0; no other action group maps
                // 18 or 19.
                switch (errorCode)
                {
                    case 0:
                        errorMessage = ctx.getString(R.string.mip_error_act_porter_ok);
                        break;
                    case 12:
                        errorMessage = ctx.getString(R.string.mip_error_act_porter_busy);
                        break;
                    case 18:
                        errorMessage = ctx.getString(R.string.mip_error_act_porter_refused);
                        break;
                    case 19:
                        errorMessage = ctx.getString(R.string.mip_error_act_porter_outofservice);
                        break;
                    default:
                        errorMessage = ctx.getString(R.string.mip_error_act_porter_error);
                }
            }
            break;

            default:
                errorMessage = ctx.getString(R.string.mip_error_default);
                break;
        }

        // Every branch, including each inner default, assigns errorMessage before the switch ends.
        return errorMessage;
    }
}
