package com.dormerex.common;

import com.dormerex.common.should_not_need_edit.I18N;

/**
 * Maps numeric server codes to ErrorCode values and those values to localized user messages.
 */
public class ErrorCodeUtil {

    public static ErrorCode fromInt(int e) {
        // Anything outside 0 to 5 becomes _LAST, so the result is never null: 2 gives
        // UNKNOWN_ACCOUNT, while -1 and 6 give _LAST.
        return e < 0 || e >= ErrorCode._LAST.ordinal() ? ErrorCode._LAST : ErrorCode.from(e);
    }

    public static String friendlyMsg(ErrorCode e) {
        // _LAST has no case and falls through to the null return.
        switch(e) {
            case CELLNODE_ALREADY_EXISTS:
                return I18N._T(R.string.communicator_already_exists_on_server);
            case CELLNODE_DOES_NOT_EXIST:
                return I18N._T(R.string.communicator_has_not_been_issued);
            case CLIENT_ID_NOT_EXIST:
                return I18N._T(R.string.client_does_not_exist);
            case SERVER_ERROR:
                return I18N._T(R.string.unexpected_server_side_error);
            case UNKNOWN_ACCOUNT:
                return I18N._T(R.string.account_does_not_exist_on_server);
            case WRONG_AUTH_TOKEN:
                return I18N._T(R.string.wrong_auth_token);
        }
        // not handled error
        return null;
    }
}
