/*
 * Turns a possibly null Profile into display strings for ContactView, returning an empty string
 * when the profile or the requested field is null.
 */
package foodie.checkout

import foodie.apiresponses.user.Profile

object ContactViewModel {

  fun getDisplayableFullName(profile: Profile?): String {
    // Joins the two names with one space, so "Ana" and "Lee" give "Ana Lee".
    if (profile != null) return profile.firstName + " " + profile.lastName
    return ""
  }

  fun getDisplayablePhone(profile: Profile?): String {
    if (profile != null) profile.phone?.let { return it }
    return ""
  }

  fun getDisplayableEmail(profile: Profile?): String {
    if (profile != null) profile.email?.let { return it }
    return ""
  }

  fun getDisplayableFirstName(profile: Profile?): String {
    if (profile != null) profile.firstName?.let { return it }
    return ""
  }

  fun getDisplayableLastName(profile: Profile?): String {
    if (profile != null) profile.lastName?.let { return it }
    return ""
  }

}
