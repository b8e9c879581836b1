/*
 * Confirmation callback for bulk removal: confirm passes the pending user-to-keys map to
 * UserKeyRemover.access$400, which must be set beforehand; cancel does nothing.
 */
package prirotor.server.impl;

import java.util.List;
import java.util.Map;

import prirotor.server.impl.KeyPanel.User;
import prirotor.server.impl.ConfirmDialog.Callback;

final class RemoveAllAction implements Callback {
    Map<User, List<AccessKey>> pending;
    private UserKeyRemover owner;

    RemoveAllAction(UserKeyRemover owner) {
        this.owner = owner;
    }

    @Override
    public void confirm() {
        UserKeyRemover.access$400(owner, pending);
    }

    @Override
    public void cancel() {
        // nothing to do here
    }
}
