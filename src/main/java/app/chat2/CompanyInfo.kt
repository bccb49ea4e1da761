/*
 * Holds a company's profile: identity, contact, logo, service mode and appraisal settings.
 */
package app.chat2

data class CompanyInfo(
    var ID: String,
    var name: String,
    var desc: String,
    var phone: String,
    var logoUrl: String,
    var serviceMode: String,
    var bShowAppraise: Boolean,
    var defaultAppraise: String,
)
