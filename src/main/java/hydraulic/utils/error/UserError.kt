package hydraulic.utils.error

// A mistake of the user's own, such as a wrong argument: its message alone is shown.
class UserError(message: String) : Exception(message)
