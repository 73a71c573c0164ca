/*
 * Holds one person's name, date of birth and phone as fixed strings.
 */
package com.zalnolin.pharmkit.model

class PHKProfile( val firstName: String, val lastName: String,  val dob: String,  val phone: String) {
    /**
     * Overloads rather than overrides equals, so == and collections still compare by identity.
     */
    public fun equals(other : PHKProfile): Boolean {
        if(this.firstName != other.firstName) {
            return false
        }
        if(this.lastName != other.lastName) {
            return false
        }
        if(this.dob != other.dob) {
            return false
        }
        if(this.phone != other.phone) {
            return false
        }
        return true
    }
}
