/*
 * Checks and performs the move of a stored session from the previous server address to the current
 * one. checkAvailable must pass before move rewrites the vault, and move returns a new VaultData
 * rather than altering the one it was given. The user id recorded by move is what makes
 * workspaceOrigin keep pointing that user's current-server workspace at the old origin.
 */
package art.lazying.weblog

import java.io.File

/** Moves a session from the previous server address to the current one; moved users keep their old workspace origin. */
object OriginMigration {
  /**
   * Returns false for a null session, because the safe call yields null and null never equals the
   * address.
   */
  fun offered(session: Session?) = session?.server == "https://previous.example/app"
  /**
   * Only users recorded by move get the old origin; any other user or server gets server back
   * unchanged.
   */
  fun workspaceOrigin(server: String, userId: String, vault: VaultData) =
    if (server == "https://current.example" && userId in vault.canonicalWorkspaceUsers) "https://previous.example/app" else server
  fun checkAvailable(root: File, expected: Session, vault: VaultData) {
    require(offered(expected) && expected.user.id.isNotBlank() && expected.token.isNotBlank()) { "Only the previous WeBlog address can move this way." }
    // Uses data-class equality, so a change to the token, user or server held in the vault rejects
    // the move.
    check(vault.session == expected) { "Your account changed. Reopen Account and try again." }
    check(vault.attempt == null) { "Finish or cancel the pending sign-in before moving." }
    check(vault.revocations.none { it.token == expected.token }) { "This session has a pending sign-out. Keep the current address." }
    // Refuses when a workspace file for this user already exists under the current address, so two
    // workspaces are never merged.
    check(!WorkspaceStore.file(root, "https://current.example", expected.user.id).exists()) { "This device already has writing at the new address. Nothing was moved. Keep this connection; review both workspaces before moving." }
  }
  fun move(root: File, expected: Session, verified: User, vault: VaultData): VaultData {
    checkAvailable(root, expected, vault)
    // Only the id has to match; verified's other fields replace the stored user.
    require(verified.id == expected.user.id) { "The new address did not verify the same account. Nothing was moved." }
    return vault.copy(
      session = expected.copy(user = verified, server = "https://current.example"),
      canonicalWorkspaceUsers = (vault.canonicalWorkspaceUsers + expected.user.id).distinct()
    )
  }
}
