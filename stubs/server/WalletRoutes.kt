package stubs.server

/** The backend stand-in's calls of the wallet screens. */
internal fun CourierServer.walletRoutes() {
}
